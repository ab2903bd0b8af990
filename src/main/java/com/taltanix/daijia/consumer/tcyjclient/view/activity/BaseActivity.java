package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import com.taltanix.daijia.consumer.tcyjclient.view.fragment.BaseFragmentActivity;

/**
 * The base of the app's screens; it shares the "em" preferences of BaseFragmentActivity.
 */
public class BaseActivity extends BaseFragmentActivity {
}
