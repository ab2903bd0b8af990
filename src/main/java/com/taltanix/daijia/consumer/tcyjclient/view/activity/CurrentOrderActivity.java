/*
 * Each onStart posts a signed queryCurrentOrder request for the stored phone. Whatever the
 * outcome, both callbacks then reload the list from the table and refresh the adapter, so a failed
 * request still shows the orders saved last time. OrderAdapter reads the orders field, which only
 * these callbacks replace, and they do so on the main thread.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.CurrentOrder;
import com.taltanix.daijia.consumer.tcyjclient.db.CurrentOrderEntityManager;
import com.taltanix.daijia.consumer.tcyjclient.params.ApiResult;
import com.taltanix.daijia.consumer.tcyjclient.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The member's open orders: fetched from the backend, stored through CurrentOrderEntityManager
 * (the table emptied first) and listed from it.
 */
public class CurrentOrderActivity extends BaseActivity implements HttpSender.HttpCallback {

    private CurrentOrderEntityManager currentOrderEntityManager;
    /**
     * Starts empty, so the adapter has a list before the first answer arrives.
     */
    private List<CurrentOrder> orders = new ArrayList<CurrentOrder>();
    private OrderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_order);
        AppManager.getAppManager().addActivity(this);
        currentOrderEntityManager = new CurrentOrderEntityManager(this);
        adapter = new OrderAdapter();
        ((ListView) findViewById(R.id.current_order_list)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh request goes out each time the screen becomes visible, so returning to it
        // refreshes the list.
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", getMyPreferences().getString("phone", "")));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // Computed before the token itself is added, so it signs exactly phone, appKey and
        // timestamp in that order.
        params.add(new BasicNameValuePair("token", SecurityUtils.getToken(params)));
        HttpSender.me().httpPost(HttpSender.getTargetV3URL("queryCurrentOrder"), params, this);
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // Runs on the main thread, since HttpSender posts it there. The body is already
            // buffered, so this reads memory, not the network.
            ApiResult apiResult = Json.get().toObject(IoUtils.readInputStream(response.getEntity().getContent()), ApiResult.class);
            if (apiResult.code == 0) {
                // Clearing first means the table ends up holding exactly this answer's orders; an
                // answer whose code is not 0 leaves the old rows.
                currentOrderEntityManager.delete().execute();
                // data must be an array here. Anything else throws and is caught below, leaving
                // the table emptied or partly filled.
                for (JsonElement je : apiResult.data.getAsJsonArray()) {
                    currentOrderEntityManager.create(Json.get().toObject(je.toString(), CurrentOrder.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after any parse or database failure, so the list always reflects the table.
        orders = currentOrderEntityManager.findAll();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onExcepiont(Exception ex) {
        // HttpSender calls this on its worker thread, so the table read and adapter refresh are
        // moved to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                orders = currentOrderEntityManager.findAll();
                adapter.notifyDataSetChanged();
            }
        });
    }

    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when the list passes one in, and inflates only when it has
            // none.
            if (view == null) {
                view = LayoutInflater.from(CurrentOrderActivity.this).inflate(R.layout.item_current_order, viewGroup, false);
            }
            // A null orderDriverName adds nothing, so the row shows the status alone.
            CurrentOrder order = orders.get(i);
            ((TextView) view.findViewById(R.id.item_order_number)).setText("订单号： " + order.orderNumber);
            ((TextView) view.findViewById(R.id.item_order_driver)).setText(order.orderStatus
                    + (order.orderDriverName != null ? "  " + order.orderDriverName : ""));
            ((TextView) view.findViewById(R.id.item_order_time)).setText(DateFormatUtils.format(order.orderBookTime, "yyyy-MM-dd HH:mm"));
            ((TextView) view.findViewById(R.id.item_order_destination)).setText(order.orderBookAddress);
            return view;
        }
    }

    public void backAction(View view) {
        finish();
    }
}
