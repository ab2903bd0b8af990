/*
 * Lets the user rate the driver of the Order passed in the intent and send that rating to the
 * backend's rateOrder call. Five star images share one click listener: a tap stores the star's
 * position as the level and repaints all five. The submit button builds a signed parameter list
 * from that level, the typed message and the stored phone. The answer either closes the screen on
 * success or shows a toast.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Order;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Rates the driver of a finished order (the "order" extra) with one to five stars and words.
 */
public class EvaluationDriverActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The position in this array gives the rating: index 0 is one star and index 4 is five stars.
     * onClick and showStars both rely on this order.
     */
    private final int[] starIds = {R.id.eva_star_01, R.id.eva_star_02, R.id.eva_star_03, R.id.eva_star_04, R.id.eva_star_05};
    private Order order;
    /**
     * Starts at 5, so the form shows and sends a full rating unless the user taps a lower star.
     */
    private int starLevel = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation_driver);
        AppManager.getAppManager().addActivity(this);
        // The caller must put a serialized Order under "order", because the next line reads
        // orderDriverName from it straight away.
        order = (Order) getIntent().getSerializableExtra("order");
        ((TextView) findViewById(R.id.eva_driver_name)).setText(order.orderDriverName);
        for (int id : starIds) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.eva_driver_btn).setOnClickListener(this);
        // Paints the default five bright stars before any tap.
        showStars();
    }

    @Override
    public void onClick(View view) {
        // The submit button and the stars share this listener, so the button is handled first and
        // returns before the star search runs.
        if (view.getId() == R.id.eva_driver_btn) {
            submit();
            return;
        }
        // Finds the tapped star by id. For example, a tap on eva_star_03 matches i = 2 and sets
        // the level to 3. A view that matches no id leaves the level unchanged.
        for (int i = 0; i < starIds.length; i++) {
            if (starIds[i] == view.getId()) {
                starLevel = i + 1;
            }
        }
        showStars();
    }

    /**
     * Redraws every star from starLevel. With a level of 3, indices 0 to 2 get the bright drawable
     * and indices 3 and 4 get the dark one.
     */
    private void showStars() {
        for (int i = 0; i < starIds.length; i++) {
            ((ImageView) findViewById(starIds[i])).setImageResource(i < starLevel ? R.drawable.map_info_bright_star : R.drawable.map_info_dark_star);
        }
    }

    private void submit() {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Reads the phone that LoginActivity stored. It is an empty string if nobody has logged
        // in.
        params.add(new BasicNameValuePair("phone", getMyPreferences().getString("phone", "")));
        params.add(new BasicNameValuePair("orderID", String.valueOf(order.orderID)));
        params.add(new BasicNameValuePair("starLevel", String.valueOf(starLevel)));
        params.add(new BasicNameValuePair("content", ((EditText) findViewById(R.id.eva_driver_message)).getText().toString()));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is computed over every pair added before it. It must stay last, and any field
        // added after it would not be covered by it.
        params.add(new BasicNameValuePair("token", SecurityUtils.getToken(params)));
        HttpSender.me().httpPost(HttpSender.getTargetV3URL("rateOrder"), params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    JSONObject jo = new JSONObject(IoUtils.readInputStream(response.getEntity().getContent()));
                    // Code 0 means success. optInt also returns 0 when "code" is absent, so such a
                    // reply counts as success too.
                    if (jo.optInt("code") == 0) {
                        Toast.makeText(EvaluationDriverActivity.this, "评价成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Shows the backend's message when it sends one, and otherwise the generic
                        // failure text.
                        Toast.makeText(EvaluationDriverActivity.this, jo.optString("message", "评价失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON.
                    Toast.makeText(EvaluationDriverActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExcepiont(Exception ex) {
                // The failure callback posts its toast to the UI thread. onResponse shows its
                // toasts directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EvaluationDriverActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void backAction(View view) {
        finish();
    }
}
