/*
 * Places a one-tap order at the coordinates stored in the "orderLat" and "orderLng" preferences,
 * as a driver or a car depending on the order_type extra. It shows the address passed in by the
 * caller and the stored phone. On success it opens WaitAcceptOrderActivity and finishes, so going
 * back skips this form. It stays open with a toast on any failure.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Orders any nearby driver (or car, by order_type) to the stored order location, then waits for
 * one to accept.
 */
public class OneKeyOrderActivity extends BaseActivity {

    /**
     * Read once in onCreate and used only to choose the "type" field.
     */
    private String orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_key_order);
        AppManager.getAppManager().addActivity(this);
        // The address text comes from the "currenAddress" extra, spelled as the caller must spell
        // it.
        orderType = getIntent().getStringExtra("order_type");
        ((TextView) findViewById(R.id.current_position)).setText(getIntent().getStringExtra("currenAddress"));
        ((TextView) findViewById(R.id.one_key_phone_number)).setText(getMyPreferences().getString("phone", ""));
        findViewById(R.id.onekey_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order();
            }
        });
    }

    private void order() {
        SharedPreferences sp = getMyPreferences();
        // The default of -1 marks a coordinate that was never stored. A missing latitude or
        // longitude stops the order before any request is sent.
        float lat = sp.getFloat("orderLat", -1);
        float lng = sp.getFloat("orderLng", -1);
        if (lat == -1 || lng == -1) {
            Toast.makeText(this, "未获得位置信息", Toast.LENGTH_SHORT).show();
            return;
        }
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", sp.getString("phone", "")));
        // The float is written in Java's default form, so 120.1551f is sent as "120.1551".
        params.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
        params.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token covers only the pairs above it. acKey and type are added afterwards, so they
        // are not part of its input.
        params.add(new BasicNameValuePair("token", SecurityUtils.getToken(params)));
        params.add(new BasicNameValuePair("acKey", ""));
        // Only the exact text 我要专车 sends type 1. Every other order_type, including a missing one,
        // sends 0.
        params.add(new BasicNameValuePair("type", "我要专车".equals(orderType) ? "1" : "0"));
        HttpSender.me().httpPost(HttpSender.getTargetV3URL("customerOrder"), params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    JSONObject jo = new JSONObject(IoUtils.readInputStream(response.getEntity().getContent()));
                    if (jo.optInt("code") == 0) {
                        // Finishing after the start means the back key from the waiting screen
                        // does not return to this form.
                        startActivity(new Intent(OneKeyOrderActivity.this, WaitAcceptOrderActivity.class));
                        finish();
                    } else {
                        Toast.makeText(OneKeyOrderActivity.this, jo.optString("message", "下单失败"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not JSON.
                    Toast.makeText(OneKeyOrderActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExcepiont(Exception ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OneKeyOrderActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void backAction(View view) {
        finish();
    }
}
