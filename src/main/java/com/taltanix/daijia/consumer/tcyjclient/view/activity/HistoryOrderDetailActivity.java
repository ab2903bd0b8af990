/*
 * Shows one past order passed in the intent under "order": its number, cost, driver, pickup and
 * destination addresses, booking time and rating state. The rate button is wired only when the
 * order is unrated and has a driver name; otherwise it is hidden. Tapping it hands the same order
 * to EvaluationDriverActivity and closes this screen.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.data.Order;
import com.taltanix.daijia.consumer.tcyjclient.utils.DateFormatUtils;
import com.umeng.analytics.MobclickAgent;

public class HistoryOrderDetailActivity extends BaseActivity implements View.OnClickListener {
    //订单号
    private TextView orderNumberTextView;
    //消费金额
    private TextView consumptionTextView;
    //服务司机
    private TextView seriviceDriverTextView;
    //预约地址
    private TextView fromplaceTextView;
    //目的地址
    private TextView toplaceTextView;
    //预约时间
    private TextView appointTimeTextView;
    //评价
    private TextView evaluationTextView;
    //评价按钮
    private Button evaButton;

    //订单
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history_detail);
        AppManager.getAppManager().addActivity(this);

        orderNumberTextView = (TextView) findViewById(R.id.order_number);
        consumptionTextView = (TextView) findViewById(R.id.consumption_detail);
        seriviceDriverTextView = (TextView) findViewById(R.id.serving_driver_name);
        fromplaceTextView = (TextView) findViewById(R.id.appointment_address_detail);
        toplaceTextView = (TextView) findViewById(R.id.destination_detail);
        appointTimeTextView = (TextView) findViewById(R.id.appointment_time_detail);
        evaluationTextView = (TextView) findViewById(R.id.evaluation_detail);
        evaButton = (Button) findViewById(R.id.history_eva_btn);

        //接收Intent的值
        Intent preIntent = getIntent();
        order = (Order) preIntent.getSerializableExtra("order");
        //判断是否评价
        if (!order.orderIsRate && order.orderDriverName != null) {
            evaButton.setOnClickListener(this);
        } else {
            evaButton.setVisibility(View.GONE);
        }

        orderNumberTextView.setText("订单号：  " + order.orderNumber);
        consumptionTextView.setText(order.orderTotalCost + "");

        // Each optional text field falls back to an empty string when it is null or empty.
        if (!TextUtils.isEmpty(order.orderDriverName)) {
            seriviceDriverTextView.setText(order.orderDriverName);
        } else {
            seriviceDriverTextView.setText("");
        }

        if (!TextUtils.isEmpty(order.orderBookAddress)) {
            fromplaceTextView.setText(order.orderBookAddress);
        } else {
            fromplaceTextView.setText("");
        }

        if (!TextUtils.isEmpty(order.orderTargetAddress)) {
            toplaceTextView.setText(order.orderTargetAddress);
        } else {
            toplaceTextView.setText("");
        }

        // The booking time is formatted to the minute with the same pattern the list screens use
        // for their refresh time.
        String dateString = DateFormatUtils.format(order.orderBookTime, "yyyy-MM-dd HH:mm");
        appointTimeTextView.setText(dateString);

        if (order.orderIsRate) {
            evaluationTextView.setText("已评价");
            evaluationTextView.setTextColor(getResources().getColor(R.color.evaed));
        } else {
            evaluationTextView.setText("未评价");
            evaluationTextView.setTextColor(getResources().getColor(R.color.uneva));
        }

    }

    public void backAction(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only the rate button is routed here, because it is the only view this activity registers
     * itself on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.history_eva_btn:
                Intent evaIntent = new Intent();
                evaIntent.setClass(HistoryOrderDetailActivity.this, EvaluationDriverActivity.class);
                evaIntent.putExtra("order", order);
                startActivity(evaIntent);
                // Closing this screen means backing out of the rating screen lands on the history
                // list, whose onStart reloads the first page.
                finish();

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HistoryOrderDetailActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HistoryOrderDetailActivity");
        MobclickAgent.onPause(this);
    }

}
