/*
 * Shows past orders for the phone kept in preferences in a pull-to-refresh list, ten per page, and
 * opens a detail screen when a row is tapped. onStart, onRefresh and onLoadMore set the page index
 * start and then call onLoad, which signs the request and posts it with this activity as the
 * callback. onResponse parses the page into the shared orders list and reports back through
 * handler messages, which stop the list's indicators, switch load-more on or off and redraw.
 * OrderAdapter reads the orders field directly, so it sees both a replaced list and rows appended
 * to it.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Order;
import com.taltanix.daijia.consumer.tcyjclient.data.Page;
import com.taltanix.daijia.consumer.tcyjclient.params.ApiResult;
import com.taltanix.daijia.consumer.tcyjclient.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.litesuits.android.log.Log;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own HTTP callback and list listener, so every response for this screen arrives in
 * onResponse and every pull gesture arrives in onRefresh or onLoadMore.
 */
public class HistoryOrderActivity extends BaseActivity implements HttpSender.HttpCallback, XListView.IXListViewListener{
    //历史订单列表listview
    private XListView    historyOrderList;
    //订单列表adapter
    private OrderAdapter adapter;
    //订单列表
    private List<Order> orders = new ArrayList<>();
    /**
     * Zero-based page index sent as the page parameter: 0 is the first page, and each load-more
     * adds one.
     */
    private int start = 0;
    /**
     * Used only to delay the refresh and load-more runnables. It is kept apart from handler, so
     * onStop can clear pending runnables without dropping response messages.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_order);
        AppManager.getAppManager().addActivity(this);

        historyOrderList = (XListView) findViewById(R.id.history_order_list);
        // 设置刷新和加载监听
        historyOrderList.setXListViewListener(this);
        // 设置不需要上拉加载更多
        historyOrderList.setPullLoadEnable(false);
        adapter = new OrderAdapter(HistoryOrderActivity.this);
        historyOrderList.setAdapter(adapter);
        mHandler = new Handler();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, including on return from the detail
        // screen. It reloads from the first page.
        start = 0;
        onLoad();
    }

    class OrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Returning false for every row turns off the list's own item clicks. Taps are handled by
         * the listener that getView sets on each row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return orders.size();
        }

        public Object getItem(int i) {
            return orders.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * When the list passes a recycled view, its row and ViewHolder are reused. The holder is
         * read back from the tag in both cases, so fresh and reused rows go through the same
         * binding code below.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_history_order, null);
                holder = new ViewHolder();
                // 订单号
                holder.order_numberTextView = (TextView) view.findViewById(R.id.item_history_order_number);
                // 消费金额
                holder.consumption_amountTextView = (TextView) view.findViewById(R.id.item_consumption_detail);
                //目的地
                holder.order_destinationTextView = (TextView) view.findViewById(R.id.item_des_detail);
                //评价
                holder.evaluationTextView = (TextView) view.findViewById(R.id.item_eva_detail);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            final Order order = orders.get(i);
            //订单号
            if (!TextUtils.isEmpty(order.orderNumber)) {
                holder.order_numberTextView.setText("订单号： " + order.orderNumber);
            } else {
                holder.order_numberTextView.setText("订单号： ");
            }

            // String concatenation turns the cost into text for setText.
            holder.consumption_amountTextView.setText(order.orderTotalCost + "");
            // 目的地
            if (!TextUtils.isEmpty(order.orderBookAddress)) {
                holder.order_destinationTextView.setText("目的地：" + order.orderBookAddress);
            } else {
                holder.order_destinationTextView.setText("目的地：");
            }
            // 评价
            if (order.orderIsRate) {
                holder.evaluationTextView.setText("已评价");
                holder.evaluationTextView.setTextColor(HistoryOrderActivity.this.getResources().getColor(R.color.evaed));
            } else {
                holder.evaluationTextView.setText("未评价");
                holder.evaluationTextView.setTextColor(HistoryOrderActivity.this.getResources().getColor(R.color.uneva));
            }

            // A new listener is set on every bind and captures this position's order, so a
            // recycled row opens the order it now shows, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent orderDetailIntent = new Intent();
                    // The key "order" must match the one HistoryOrderDetailActivity reads with
                    // getSerializableExtra.
                    orderDetailIntent.putExtra("order", order);
                    orderDetailIntent.setClass(HistoryOrderActivity.this, HistoryOrderDetailActivity.class);
                    startActivity(orderDetailIntent);
                }
            });

            return view;
        }
    }

    final class ViewHolder {
        public TextView order_numberTextView;
        public TextView consumption_amountTextView;
        public TextView order_destinationTextView;
        public TextView evaluationTextView;
    }

    public void backAction(View view) {
        finish();
    }

    @Override
    public void onResponse(HttpResponse httpResponse) {
        // An answer that is not a page with code 0 sends message 3.
        int code = httpResponse.getStatusLine().getStatusCode();
        try {
            if (code == 200) {
                String json = IoUtils.readInputStream(httpResponse.getEntity().getContent());
                Log.d("message",json);
                // The body is read and parsed only for status 200. Any read or parse exception
                // ends in the catch below.
                ApiResult apiResult = Json.get().toObject(json,ApiResult.class);
                Log.d("datahistory",apiResult.data+"");
                if(apiResult.code==0){
                    Page page = apiResult.getData(Page.class);
                    // A first page replaces the list with the one parsed from the response; later
                    // pages are appended. For example, start 0 and then start 1, with ten rows
                    // each, leave twenty rows.
                    if(page.first){
                        orders= page.getContent(Order.class);
                    }else {
                        orders.addAll(page.getContent(Order.class));
                    }
                    // The load-more switch is queued before message 0, so it is already set when
                    // the rows are redrawn.
                    if(page.last) {
                        handler.sendEmptyMessage(1);
                    }else{
                        handler.sendEmptyMessage(2);
                    }
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(3);
                }
            } else {
                handler.sendEmptyMessage(3);
            }
        }catch (Exception e){
            handler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onExcepiont(Exception e) {
        handler.sendEmptyMessage(3);
    }

    /**
     * Message codes: 0 finishes a load and redraws, 1 marks the last page, 2 means more pages
     * exist, 3 finishes a failed load. The handler is created with the activity, on that thread's
     * looper.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 3:
                    // A failed load-more steps the page index back, so the next one asks for
                    // the same page again; then the load finishes as with 0.
                    if (start > 0) {
                        start--;
                    }
                case 0:
                    String time = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    // 停止刷新动画
                    historyOrderList.stopRefresh();
                    // 停止加载
                    historyOrderList.stopLoadMore();
                    // 设置刷新时间
                    historyOrderList.setRefreshTime(time);
                    // 刷新适配器
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    historyOrderList.setPullLoadEnable(false);
                    break;
                case 2:
                    historyOrderList.setPullLoadEnable(true);
                    break;
            }
            return true;
        }
    });

    /**
     * Builds the request for page start with ten rows per page, signs it and posts it with this
     * activity as callback. If preferences hold no phone, the default from getString is sent.
     */
    private void onLoad(){
        String phone = getMyPreferences().getString("phone", "");
        String url = HttpSender.getTargetV3URL("historyOrder");
        List<NameValuePair> params = new LinkedList<>();//请求参数
        params.add(new BasicNameValuePair("phone", phone));//电话号码
        params.add(new BasicNameValuePair("page", String.valueOf(start)));//页数
        params.add(new BasicNameValuePair("limit",  "10"));//每页条数
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is computed over the five parameters added so far: phone, page, limit, appKey
        // and timestamp. token and acKey are added after it, so they are not part of its input.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("acKey", ""));
        HttpSender.me().httpPost(url, params, HistoryOrderActivity.this);
    }

    @Override
    public void onRefresh() {
        // Waits two seconds on mHandler, then asks for page 0. The first page that comes back
        // replaces all rows.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        // After the delay the index moves to the next page; for example, 0 becomes 1 and the
        // request sends page=1.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start++;
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is used here and in onPause, so each visible period is reported as a
        // matched start and end.
        MobclickAgent.onPageStart("HistoryOrderActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HistoryOrderActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending refresh or load-more is dropped; onStart() loads the first page again.
        mHandler.removeCallbacksAndMessages(null);
    }

}
