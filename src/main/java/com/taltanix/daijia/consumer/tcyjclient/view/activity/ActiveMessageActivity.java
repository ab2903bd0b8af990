/*
 * Shows its layout and registers with AppManager so that leaving the app closes it; backAction
 * only finishes this screen.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.os.Bundle;
import android.view.View;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;

/**
 * 活动消息: its layout with a title and the back control.
 */
public class ActiveMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_message);
        // Without this, finishAllActivity would leave this screen open.
        AppManager.getAppManager().addActivity(this);
    }

    public void backAction(View view) {
        finish();
    }
}
