/*
 * Drives LoginActivity under Robolectric against the backend held in server. askCode fills the
 * phone field, taps the code button, waits for the sent toast and returns the code the backend
 * last issued for that phone, so a test can type it, or a different one, and tap login. A login
 * counts as passed when the "em" preferences hold login, phone, memberID and companyID and the
 * activity finishes. It counts as refused when those preferences stay empty and the activity stays
 * open.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * This is the preference file the app writes its login state to, and it is reread on every
     * call, so each read sees what the activity committed.
     */
    private static SharedPreferences em() {
        return context().getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the phone, asks for a code and waits until the backend has sent it. */
    private String askCode(LoginActivity activity, String phone) throws Exception {
        type(activity, R.id.login_phone, phone);
        activity.findViewById(R.id.login_code_btn).performClick();
        waitForToast("验证码已发送");
        return server.lastCode(phone);
    }

    @Test
    public void loggingInWithTheSentCodeStoresTheMemberAndCloses() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // askCode has to run before the code field is typed, because a code exists only once the
        // backend has sent it.
        type(activity, R.id.login_code, askCode(activity, PHONE));
        activity.findViewById(R.id.login_btn).performClick();
        // Login completes asynchronously, so the preference reads below are made only after the
        // activity starts finishing.
        waitFor(activity::isFinishing);
        assertTrue(em().getBoolean("login", false));
        assertEquals(PHONE, em().getString("phone", null));
        assertEquals(MEMBER_ID, em().getLong("memberID", -1));
        assertEquals(1, em().getLong("companyID", -1));
    }

    @Test
    public void emptyInputOrAWrongCodeStoresNothing() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_code_btn).performClick();
        waitForToast("请输入手机号");
        type(activity, R.id.login_phone, PHONE);
        activity.findViewById(R.id.login_btn).performClick();
        waitForToast("请输入手机号和验证码");
        // Both refusals happen before any code is issued: the backend holds no code for the phone
        // yet.
        assertNull(server.lastCode(PHONE));

        String code = askCode(activity, PHONE);
        // Picks a code that always differs from the sent one: if the backend sent 000000 the test
        // types 111111, and otherwise it types 000000.
        type(activity, R.id.login_code, code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.login_btn).performClick();
        waitForToast("验证码错误");
        assertFalse(activity.isFinishing());
        // An empty getAll shows that the failed attempt wrote nothing, not even the phone.
        assertTrue(em().getAll().isEmpty());
    }
}
