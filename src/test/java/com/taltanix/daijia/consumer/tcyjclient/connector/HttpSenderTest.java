/*
 * Checks that a profile update with a token the backend refuses leaves the name screen open, and
 * that a save through the screen's own button closes it. The first request goes straight through
 * HttpSender's shared instance, and its raw response is handed to the activity's onResponse. A
 * reply counter lets the test wait until that one answer has been handled before it looks at the
 * screen.
 */
package com.taltanix.daijia.consumer.tcyjclient.connector;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.YourRespectfulNameActivity;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest extends AppTestSupport {

    @Test
    public void aWrongTokenIsRefusedAndTheScreenStaysOpen() throws Exception {
        loggedIn();
        final YourRespectfulNameActivity screen = Robolectric.buildActivity(YourRespectfulNameActivity.class).setup().get();
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", PHONE));
        params.add(new BasicNameValuePair("name", "李四"));
        params.add(new BasicNameValuePair("gender", "先生"));
        // This is any token other than the one loggedIn set up, and the test expects the backend
        // to refuse it.
        params.add(new BasicNameValuePair("token", "0123456789abcdef0123456789abcdef"));
        // A one-element array is used because the anonymous callback can only capture effectively
        // final locals, yet it must increment the count.
        final int[] replies = new int[1];
        HttpSender.me().httpPost(HttpSender.getTargetV3URL("updateNameGender"), params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                replies[0]++;
                screen.onResponse(response);
            }

            @Override
            public void onExcepiont(Exception ex) {
            }
        });
        // waitFor returns only after the callback has run once, so isFinishing is checked after
        // the screen has processed the refusal.
        waitFor(() -> replies[0] == 1);
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.respectful_name)).setText("李四");
        // Clicking save sends a request the screen builds itself, and the screen is expected to
        // finish once that reply is accepted.
        screen.findViewById(R.id.save_respectful_name).performClick();
        waitFor(screen::isFinishing);
    }
}
