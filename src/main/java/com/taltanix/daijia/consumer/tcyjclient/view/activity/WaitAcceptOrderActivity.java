/*
 * Only sets the activity_wait_accept_order layout and registers the screen with AppManager; it
 * holds no other logic.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.os.Bundle;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;

public class WaitAcceptOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_accept_order);
        AppManager.getAppManager().addActivity(this);
    }
}
