/*
 * Lists the invoice requests for the stored phone, ten per page, showing amount, note, request
 * time and a status icon. Paging follows the history order screen: onStart and onRefresh reset
 * start to 0, onLoadMore increments it, and onLoad posts a signed request. Responses go to an
 * anonymous callback built inside onLoad. It fills the shared invoices list and reports through
 * handler messages that stop the indicators, switch load-more and redraw recordAdapter.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Invoice;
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
 * Unlike the order list, it does not implement the HTTP callback itself; each request gets its own
 * callback object.
 */
public class HistoryRecordActivity extends BaseActivity implements XListView.IXListViewListener{

    private recordAdapter adapter;
    //发票列表
    private XListView historyRecordList;
    private List<Invoice> invoices = new ArrayList<>();
    /**
     * Holds only the delayed refresh and load-more runnables, so onStop can drop them without
     * touching handler's queue.
     */
    private Handler mHandler;
    /**
     * Zero-based page index sent as page; each load-more advances it by one.
     */
    private int start = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record);
        AppManager.getAppManager().addActivity(this);
        historyRecordList = (XListView) findViewById(R.id.history_record);
        historyRecordList.setXListViewListener(this);
        historyRecordList.setPullLoadEnable(false);
        adapter = new recordAdapter(HistoryRecordActivity.this);
        historyRecordList.setAdapter(adapter);
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads from the first page whenever the activity becomes visible.
        start = 0;
        onLoad();
    }

    public void backAction(View view) {
        finish();
    }

    class recordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Rows are display only: every position is disabled, and getView sets no click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        recordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return invoices.size();
        }

        @Override
        public Object getItem(int i) {
            return invoices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A recycled view keeps its ViewHolder in the tag, so fresh and reused rows are bound by
         * the same code.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_apply_record, null);
                holder = new ViewHolder();

                //金额
                holder.record_money = (TextView) view.findViewById(R.id.apply_money);
                //备注
                holder.record_remark = (TextView) view.findViewById(R.id.apply_remark);
                // 开票状态


                holder.record_state = (ImageView) view.findViewById(R.id.apply_status);
                //申请时间
                holder.record_time = (TextView) view.findViewById(R.id.apply_time);
                view.setTag(holder);
            }
            holder = (ViewHolder) view.getTag();
            Invoice invoice = invoices.get(i);
            // The amount is followed by the yuan sign; for example, 25 becomes "25 元".
            holder.record_money.setText(invoice.money + " 元");

            if (!TextUtils.isEmpty(invoice.billingDesc)) {
                holder.record_remark.setText(invoice.billingDesc + "");
            } else {
                holder.record_remark.setText("");
            }

            // A created value of 0 is treated as absent, so the time is left blank instead of
            // being formatted.
            if (invoice.created != 0) {
                String dateString = DateFormatUtils.format(invoice.created, "yyyy-MM-dd HH:mm");
                holder.record_time.setText(dateString + "");
            } else {
                holder.record_time.setText("");
            }


            // Only status 1 gets the yes icon. Every other value, 0 included, shows the no icon.
            if (invoice.status == 1) {
                holder.record_state.setImageResource(R.drawable.apply_statu_yes);

            } else {
                holder.record_state.setImageResource(R.drawable.apply_statu_no);
            }

            return view;
        }
    }




    final class ViewHolder {
        public TextView record_money;
        public TextView record_remark;
        public ImageView record_state;
        public TextView record_time;
    }

    /**
     * Message codes: 0 redraws and stops the indicators, 1 disables load-more on the last page, 2
     * enables it, 3 finishes a failed load.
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
                    // Here the adapter is notified before the indicators stop. requestLayout then
                    // asks for a new layout pass of the list.
                    adapter.notifyDataSetChanged();
                    // 停止刷新动画
                    historyRecordList.stopRefresh();
                    // 停止加载
                    historyRecordList.stopLoadMore();
                    // 设置刷新时间
                    historyRecordList.setRefreshTime(time);
                    historyRecordList.requestLayout();

                    break;
                case 1:
                    historyRecordList.setPullLoadEnable(false);
                    break;
                case 2:
                    historyRecordList.setPullLoadEnable(true);
                    break;
            }
            return true;
        }
    });

    private void onLoad(){
        final String phone = getMyPreferences().getString("phone", "");
        String url = HttpSender.getTargetV3URL("queryReceipt");
        final List<NameValuePair> params = new LinkedList<>();//请求参数
        params.add(new BasicNameValuePair("phone", phone));//电话号码
        params.add(new BasicNameValuePair("timestamp",String.valueOf(System.currentTimeMillis())));
        params.add(new BasicNameValuePair("page", String.valueOf(start)));
        params.add(new BasicNameValuePair("limit",  "10"));//每页条数
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        // The token covers phone, timestamp, page, limit and appKey, in the order they were added.
        // token itself is appended afterwards.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        // A new callback is made for each request. It refers to the activity's invoices and
        // handler fields, so later requests and the adapter share the same state.
        HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                int code = httpResponse.getStatusLine().getStatusCode();
                try{
                    if (code == 200) {
                        String json = IoUtils.readInputStream(httpResponse.getEntity().getContent());
                        ApiResult apiResult = Json.get().toObject(json,ApiResult.class);
                        // If data is null this line throws. The catch below still sends message 3,
                        // so the indicators stop.
                        Log.d("InvoiceApplyActivity", "apiresult--tostring------" + apiResult.toString() + "----data----" + apiResult.data.toString() + "---code---" + apiResult.code);
                        if (apiResult.code == 0) {
                            Log.d("InvoiceApplyActivity", "page.tostring()----");
                            // A first page replaces invoices; later pages are appended. For
                            // example, pages 0 and 1 with ten rows each give twenty.
                            Page page = apiResult.getData(Page.class);
                            if(page.first){
                                invoices = page.getContent(Invoice.class);
                                Log.d("InvoiceApplyActivity", "invoices.size()----"+invoices.size());
                            }else {
                                invoices.addAll(page.getContent(Invoice.class));
                                Log.d("InvoiceApplyActivity", "invoices.size()----"+invoices.size());
                            }
                            // The load-more message is queued before 0, so the switch is set
                            // before the list redraws.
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
                    Log.d("InvoiceApplyActivity", "exception()----" + e.toString());
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onExcepiont(Exception e) {
                Log.d("InvoiceApplyActivity", "exception()----" + e.toString());
                handler.sendEmptyMessage(3);
            }
        });
    }

    @Override
    public void onRefresh() {
        // After two seconds, page 0 is requested again, and its rows replace the list.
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
        // After two seconds the index steps forward, for example from 1 to 2, and that page is
        // requested.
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
        // The page name matches the one in onPause, so start and end events pair up for each
        // visible period.
        MobclickAgent.onPageStart("HistoryRecordActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HistoryRecordActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending refresh or load-more is dropped; onStart() loads the first page again.
        mHandler.removeCallbacksAndMessages(null);
    }
}
