/*
 * Shows one driver's or car's detail screen from a Driver passed in the intent: photo, trip stats,
 * star rating and a paged, pull-to-refresh list of customer reviews, plus buttons to book the
 * driver or open the commonly used drivers list. onStart asks for review page 0 and posts message
 * 0 to the main-thread handler to draw the header, while a new thread starts the photo fetch.
 * Review pages arrive through a LiteHttp POST whose success callback fills evaluationInfos, the
 * list EvaluationAdapter reads, and then sends messages that set load-more and redraw the list.
 * The field start is the page index shared by onload, onRefresh, onLoadMore and message 6. Booking
 * posts through HttpSender, and AppointCallBack sends message 3 on success to open the current
 * order.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.data.EvaluationInfo;
import com.taltanix.daijia.consumer.tcyjclient.data.Page;
import com.taltanix.daijia.consumer.tcyjclient.params.ApiResult;
import com.taltanix.daijia.consumer.tcyjclient.params.EvaluationParams;
import com.taltanix.daijia.consumer.tcyjclient.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.MultipartBody;
import com.litesuits.http.request.content.multi.StringPart;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

/**
 * Acts as the XListView listener for pull-to-refresh and load-more, and as the click listener for
 * its two buttons.
 */
public class TheDriverDetailActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {

    /**
     * Header stars; message 0 walks them by index 0 to 4 through an array.
     */
    private ImageView detail_driver_photo, detail_driver_star_01, detail_driver_star_02, detail_driver_star_03, detail_driver_star_04, detail_driver_star_05;

    /**
     * Compared with 我要代驾 and 我要专车 to choose the photo, the title, the name text and the order type
     * parameter. It must be present in the intent, since getDriverPhoto, appoint and message 0
     * call equals on it.
     */
    private String order_type;
    private TextView detail_driver_name, detail_driver_eva, nav_title, t01, t02, t03;
    private Button detail_driver_add, detail_driver_appoint;

    private XListView customerEvaList;

    /**
     * Taken from the intent extra driver; when it is null, showDriverDetail finishes the screen.
     */
    private Driver driver;

    private EvaluationAdapter adapter;

    private ImageFetcher imageFetcher;

    private ProgressDialog progressDialog;

    private AppointCallBack appointCallBack;

    /**
     * Reviews loaded so far. The adapter reads this field on every call rather than holding its
     * own copy, so when onload replaces the reference, the change shows at the next
     * notifyDataSetChanged.
     */
    private List<EvaluationInfo> evaluationInfos;

    /**
     * Kept apart from handler; it only carries the delayed refresh and load-more runnables, so
     * onStop can clear them without touching handler's messages.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_the_driver_detail);
        AppManager.getAppManager().addActivity(this);
        // The list must exist before setAdapter, because getCount reads its size.
        evaluationInfos = new LinkedList<EvaluationInfo>();
        detail_driver_photo = (ImageView) findViewById(R.id.detail_driver_photo);
        detail_driver_name = (TextView) findViewById(R.id.detail_driver_name);
        detail_driver_add = (Button) findViewById(R.id.detail_driver_add);
        detail_driver_add.setOnClickListener(this);
        detail_driver_appoint = (Button) findViewById(R.id.detail_driver_appoint);
        detail_driver_appoint.setOnClickListener(this);
        detail_driver_star_01 = (ImageView) findViewById(R.id.detail_driver_star_01);
        detail_driver_star_02 = (ImageView) findViewById(R.id.detail_driver_star_02);
        detail_driver_star_03 = (ImageView) findViewById(R.id.detail_driver_star_03);
        detail_driver_star_04 = (ImageView) findViewById(R.id.detail_driver_star_04);
        detail_driver_star_05 = (ImageView) findViewById(R.id.detail_driver_star_05);
        detail_driver_eva = (TextView) findViewById(R.id.detail_driver_eva);
        t01 = (TextView) findViewById(R.id.t01);
        t02 = (TextView) findViewById(R.id.t02);
        t03 = (TextView) findViewById(R.id.t03);
        customerEvaList = (XListView) findViewById(R.id.detail_driver_customer_eva);
        nav_title = (TextView) findViewById(R.id.nav_title);
        imageFetcher = new ImageFetcher(this);
        adapter = new EvaluationAdapter(TheDriverDetailActivity.this);
        customerEvaList.setAdapter(adapter);
        customerEvaList.setXListViewListener(this);
        mHandler = new Handler();
        // Both extras are read once here; onStart, the handler and appoint reuse them for the life
        // of the screen.
        driver = (Driver) getIntent().getSerializableExtra("driver");
        order_type = getIntent().getStringExtra("order_type");
        appointCallBack = new AppointCallBack();
    }

    /**
     * Runs each time the screen becomes visible. The first review page and the header are fetched
     * and drawn again on every return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        start = 0;
        // Without a driver no reviews are requested; showDriverDetail below then closes the
        // screen.
        if (driver != null) {
            onload();
        }
        showDriverDetail();
    }

    public void backAction(View view) {
        finish();
    }

    private void showDriverDetail() {
        if (driver == null) {
            //没有司机数据，退出
            finish();
        } else {
            // The header is drawn by message 0 on handler's thread, with the driver as the message
            // object.
            Message message = handler.obtainMessage();
            message.what = 0;
            message.obj = driver;
            message.sendToTarget();
        }
        // The photo fetch runs on a new thread and is skipped when driver is null, the case that
        // already called finish above.
        new Thread() {
            @Override
            public void run() {
                if (driver != null) {
                    getDriverPhoto(driver);
                }
            }
        }.start();
    }

    private void getDriverPhoto(Driver driver) {
        // For 我要代驾 the driver's head photo is shown; for any other order type, the car photo. A
        // null URL leaves the image view as it is.
        if (order_type.equals("我要代驾")) {
            if (driver.driverHead != null) {
                imageFetcher.attachImage(driver.driverHead, detail_driver_photo, null, 0, new ImageFetchListener() {
                    @Override
                    public void onFetchAdded(ImageView imageView, String imgUrl) {

                    }

                    @Override
                    public void onFetchProgressChanged(ImageView imageView, String imgUrl, int kBTotal, int kBReceived) {

                    }

                    @Override
                    public void onFetchFailed(ImageView imageView, String imgUrl, Exception e) {

                    }

                    @Override
                    public void onFetchCompleted(ImageView imageView, String imgUrl, Bitmap bitmap) {
                        // The fetched bitmap is replaced by a round crop
                        // (Utils.getCroppedRoundBitmap with 60) before it is shown.
                        imageView.setImageBitmap(Utils.getCroppedRoundBitmap(bitmap, 60));
                    }
                });
            }
        } else {
            if (driver.carPhoto != null) {
                imageFetcher.attachImage(driver.carPhoto, detail_driver_photo, null, 0, new ImageFetchListener() {
                    @Override
                    public void onFetchAdded(ImageView imageView, String imgUrl) {

                    }

                    @Override
                    public void onFetchProgressChanged(ImageView imageView, String imgUrl, int kBTotal, int kBReceived) {

                    }

                    @Override
                    public void onFetchFailed(ImageView imageView, String imgUrl, Exception e) {

                    }

                    @Override
                    public void onFetchCompleted(ImageView imageView, String imgUrl, Bitmap bitmap) {
                        imageView.setImageBitmap(Utils.getCroppedRoundBitmap(bitmap, 60));
                    }
                });
            }
        }

    }

    /**
     * Books this driver at the order location stored in preferences as orderLat and orderLng.
     * Their default, -1, marks a location never stored, and then only a toast is shown and nothing
     * is sent.
     */
    private void appoint() {
        SharedPreferences sp = getMyPreferences();
        float lat = sp.getFloat("orderLat", -1);
        float lng = sp.getFloat("orderLng", -1);
        String phoneNumber = sp.getString("phone", "");
        if (lat != -1 && lng != -1) {
            // The dialog cannot be cancelled by the user; AppointCallBack dismisses it on both the
            // response and the exception path.
            progressDialog = ProgressDialog.show(this, "提示", "正在下单", true, false);
            String url = HttpSender.getTargetV3URL("customerOrder");
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("phone", phoneNumber));
            params.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
            params.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
            params.add(new BasicNameValuePair("driverId", String.valueOf(driver.driverId)));
            params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
            params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
            // getToken is given the list as it stands here, before token, acKey and type are
            // added.
            String token = SecurityUtils.getToken(params);
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("acKey", ""));
            // 我要代驾 sends type 0 and 我要专车 sends type 1; any other order type sends no type
            // parameter.
            if (order_type.equals("我要代驾")) {
                params.add(new BasicNameValuePair("type", String.valueOf(0)));
            }
            if (order_type.equals("我要专车")) {
                params.add(new BasicNameValuePair("type", String.valueOf(1)));
            }
            // The reply goes to appointCallBack, created once in onCreate and reused for every
            // booking.
            HttpSender.me().httpPost(url, params, appointCallBack);
        } else {
            Toast.makeText(TheDriverDetailActivity.this, "未获得位置信息", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zero-based review page index. onStart and onRefresh set it to 0, onLoadMore raises it and
     * message 6 lowers it when above 0. Example: at 1, load-more makes it 2; if page 2 fails it
     * drops back to 1.
     */
    private int start = 0;

    /**
     * Requests one page of 10 reviews for driver at page start. The body repeats the driverId,
     * page and limit given to EvaluationParams and takes timestamp, appKey and token from it.
     */
    private void onload() {
        EvaluationParams evaluationParams = new EvaluationParams(driver.driverId, start, "10");
        MultipartBody body = new MultipartBody();
        body.addPart(new StringPart("driverId", String.valueOf(driver.driverId)));
        body.addPart(new StringPart("page", String.valueOf(start)));
        body.addPart(new StringPart("limit", "10"));
        body.addPart(new StringPart("timestamp", evaluationParams.timestamp));
        body.addPart(new StringPart("appKey", evaluationParams.appKey));
        body.addPart(new StringPart("token", evaluationParams.getToken()));
        Request request = new Request(HttpSender.getTargetV3URL("pageRateByDriver"));
        request.setMethod(HttpMethod.Post);
        request.setHttpBody(body);
        // A new client and executor are built for each call.
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor.newInstance(client);
        asyncExcutor.execute(request, new HttpModelHandler<ApiResult>(){
            @Override
            protected void onSuccess(ApiResult apiResult, Response response) {
                // Only code 0 counts as success; any other code ends the indicators through
                // message 6 and leaves the list unchanged.
                if( apiResult.code ==0 ){
                    Page page = apiResult.getData(Page.class);
                    List<EvaluationInfo> evaluations = page.getContent(EvaluationInfo.class);
                    // The first page replaces the list and later pages are appended. Example:
                    // after three pages (30 reviews), a refresh returns page 0 with first set, so
                    // the list holds only the new 10.
                    if( page.first ){
                        evaluationInfos = evaluations;
                    }else{
                        evaluationInfos.addAll(evaluations);
                    }
                    // Message 4 or 5 is sent before message 1, and the handler runs them in that
                    // order, so load-more is set before the list redraws.
                    if( page.last )handler.sendEmptyMessage(4);
                    else handler.sendEmptyMessage(5);
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    // Message 1 casts this object to long, so totalElements must be a Long.
                    message.obj = page.totalElements;
                    message.sendToTarget();
                } else {
                    handler.sendEmptyMessage( 6 );
                }
            }

            @Override
            protected void onFailure(HttpException e, Response response) {
                // Stops the refresh and load-more indicators and steps back a load-more's page
                // index. The list stays as it was.
                handler.sendEmptyMessage( 6 );
            }
        });
    }

    @Override
    public void onRefresh() {
        // Both refresh and load-more wait 2000 ms on the main thread before the request; onStop
        // cancels a wait still pending.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = 0;
                onload();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The index is raised before the request, so onload asks for the next page.
                start++;
                onload();
            }
        }, 2000);
    }

    /**
     * Draws one review per row from the activity's evaluationInfos field.
     */
    class EvaluationAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        EvaluationAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return evaluationInfos.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem returns the position itself, as getItemId does.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row is inflated and its views looked up only once; the holder rides on the view's
            // tag, so recycled rows skip findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.item_evaluation, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.evaluation_time = (TextView) view.findViewById(R.id.evaluation_time);
                viewHolder.eva_content = (TextView) view.findViewById(R.id.eva_content);
                viewHolder.detail_driver_star_01 = (ImageView) view.findViewById(R.id.detail_driver_star_01);
                viewHolder.detail_driver_star_02 = (ImageView) view.findViewById(R.id.detail_driver_star_02);
                viewHolder.detail_driver_star_03 = (ImageView) view.findViewById(R.id.detail_driver_star_03);
                viewHolder.detail_driver_star_04 = (ImageView) view.findViewById(R.id.detail_driver_star_04);
                viewHolder.detail_driver_star_05 = (ImageView) view.findViewById(R.id.detail_driver_star_05);
                view.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            EvaluationInfo customerEvaluation = evaluationInfos.get(i);

            // created is read as milliseconds since the epoch, which is what the Date constructor
            // takes.
            long time = customerEvaluation.created;

            Date date = new Date(time);

            // A new formatter is built for every row, with minute precision.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);

            String date1 = dateFormat.format(date);

            if (!TextUtils.isEmpty(date1)) {
                viewHolder.evaluation_time.setText(date1);
            } else {
                viewHolder.evaluation_time.setText("");
            }

            // An empty review content clears the text the recycled row held.
            if (!TextUtils.isEmpty(customerEvaluation.content)) {
                viewHolder.eva_content.setText(customerEvaluation.content);
            } else {
                viewHolder.eva_content.setText("");
            }

            ImageView[] starts = {viewHolder.detail_driver_star_01,viewHolder.detail_driver_star_02,viewHolder.detail_driver_star_03,viewHolder.detail_driver_star_04,viewHolder.detail_driver_star_05};
            // All five stars are set dark first, because a recycled row may still show bright
            // stars from another review.
            for (ImageView imageView : starts) {
                imageView.setImageResource(R.drawable.map_info_dark_star);
            }

            // Example traces: 3.5 gives three bright stars and a half star (map_info_ban_star)
            // fourth; 4.2 gives four bright and a dark fifth; 0.0 lights all five; null leaves all
            // dark.
            Double starLevel = customerEvaluation.starLevel;

            if (starLevel != null) {
                if (starLevel == 0.0){
                    viewHolder.detail_driver_star_01.setImageResource(R.drawable.map_info_bright_star);
                    viewHolder.detail_driver_star_02.setImageResource(R.drawable.map_info_bright_star);
                    viewHolder.detail_driver_star_03.setImageResource(R.drawable.map_info_bright_star);
                    viewHolder.detail_driver_star_04.setImageResource(R.drawable.map_info_bright_star);
                    viewHolder.detail_driver_star_05.setImageResource(R.drawable.map_info_bright_star);
                }
                int star = starLevel.intValue();
                for (int j = 0;j<star;j++){
                    ImageView imageView = starts[j];
                    imageView.setImageResource(R.drawable.map_info_bright_star);
                }
                // The half star goes at index star, the first position after the bright ones; for
                // 2.5 that is starts[2].
                if (starLevel - star >= 0.5){
                    ImageView imageView = starts[star];
                    imageView.setImageResource(R.drawable.map_info_ban_star);
                }
            }
            return view;
        }

    }

    /**
     * Holds the seven views of one review row so getView can reuse them.
     */
    final class ViewHolder {
        public TextView evaluation_time, eva_content;
        public ImageView detail_driver_star_01, detail_driver_star_02, detail_driver_star_03, detail_driver_star_04, detail_driver_star_05;
    }

    /**
     * The appoint button books the driver; the add button goes to the commonly used drivers list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_driver_appoint:
                appoint();
                break;
            case R.id.detail_driver_add:
                handler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Opens ImageShowerActivity with the same two extras this screen received.
     */
    public void show_click(View v) {
        Intent intent = new Intent();
        intent.putExtra("driver", driver);
        intent.putExtra("order_type",order_type);
        intent.setClass(TheDriverDetailActivity.this,ImageShowerActivity.class);
        startActivity(intent);
    }

    /**
     * Created during field initialization, so it is bound to the thread that constructs the
     * activity, the main thread. Codes: 0 draws the header, 1 shows a loaded page with its total,
     * 2 goes to the commonly used drivers list, 3 goes to the current order, 4 and 5 toggle
     * load-more, 6 ends a failed load, so the next load-more asks for the same page again.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // For 我要代驾 the name shows as driverName(driverUserName); otherwise the title
                    // switches to 专车详情 and the car name is shown.
                    if (order_type.equals("我要代驾")) {
                        detail_driver_name.setText(driver.driverName + "(" + driver.driverUserName + ")");
                    } else {
                        nav_title.setText("专车详情");
                        detail_driver_name.setText(driver.carName);
                    }
                    // Trip count gets 次 and driving years get 年; distance is shown as it comes.
                    t01.setText(driver.driverTimes + "次");
                    t02.setText(driver.driverJialing+"年");
                    t03.setText(driver.driverDistance);

                    // The same star rule as EvaluationAdapter.getView, applied to the header stars
                    // with driverStar.
                    ImageView[] starts = {detail_driver_star_01,detail_driver_star_02,detail_driver_star_03,detail_driver_star_04,detail_driver_star_05};
                    Double starLevel = driver.driverStar;
                    if (starLevel != null) {
                        if (starLevel == 0.0){
                            detail_driver_star_01.setImageResource(R.drawable.map_info_bright_star);
                            detail_driver_star_02.setImageResource(R.drawable.map_info_bright_star);
                            detail_driver_star_03.setImageResource(R.drawable.map_info_bright_star);
                            detail_driver_star_04.setImageResource(R.drawable.map_info_bright_star);
                            detail_driver_star_05.setImageResource(R.drawable.map_info_bright_star);
                        }
                        int star = starLevel.intValue();
                        for (int j = 0;j<star;j++){
                            ImageView imageView = starts[j];
                            imageView.setImageResource(R.drawable.map_info_bright_star);
                        }
                        if (starLevel - star >= 0.5){
                            ImageView imageView = starts[star];
                            imageView.setImageResource(R.drawable.map_info_ban_star);
                        }
                    }
                    break;
                case 1:
                    // The list is redrawn before the count text, which shows the server's total
                    // and not the number loaded so far.
                    adapter.notifyDataSetChanged();
                    long totalElements = (long) message.obj;
                    detail_driver_eva.setText("客户评价（"+totalElements+"）");
                    String date = DateFormatUtils.format(
                            System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    // Both indicators are stopped, since either a refresh or a load-more may have
                    // started this load; the refresh time shown becomes now.
                    customerEvaList.stopRefresh();
                    customerEvaList.stopLoadMore();
                    customerEvaList.setRefreshTime(date);

                    break;
                case 2:
                    Intent addDriverIntent = new Intent();
                    addDriverIntent.setClass(TheDriverDetailActivity.this, CommonlyUsedDriverActivity.class);
                    startActivity(addDriverIntent);
                    // finish comes after startActivity, so this screen leaves the back stack and
                    // Back does not return to it.
                    finish();
                    break;
                case 3:
                    Intent appontIntent = new Intent();
                    appontIntent.setClass(TheDriverDetailActivity.this, CurrentOrderActivity.class);
                    startActivity(appontIntent);
                    finish();
                    break;
                case 4:
                    // The last page turns load-more off; message 5 turns it back on for any other
                    // page.
                    customerEvaList.setPullLoadEnable( false );
                    break;
                case 5:
                    customerEvaList.setPullLoadEnable( true );
                    break;
                case 6:
                    if (start > 0) {
                        start--;
                    }
                    String date2 = DateFormatUtils.format(
                            System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    customerEvaList.stopRefresh();
                    customerEvaList.stopLoadMore();
                    customerEvaList.setRefreshTime(date2);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage also run, and a plain Handler does
            // nothing there.
            return false;
        }
    });

    /**
     * Both paths dismiss the progress dialog. Success is only HTTP 200 with JSON code 0, which
     * toasts and sends message 3. Any other answer toasts 下单失败.
     */
    class AppointCallBack implements HttpSender.HttpCallback {

        @Override
        public void onResponse(HttpResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only HTTP 200 has its body read; any other status goes straight to the failure
            // toast.
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    String content = IoUtils.readInputStream(response.getEntity().getContent());
                    JSONObject json = new JSONObject(content);
                    // optInt gives 0 when code is absent or not a number, so such a body also
                    // takes the success branch.
                    int code = json.optInt("code");
                    if (code == 0) {
                        Toast.makeText(TheDriverDetailActivity.this, "下单成功", Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(3);
                    } else {
                        Toast.makeText(TheDriverDetailActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(TheDriverDetailActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(TheDriverDetailActivity.this, "下单失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onExcepiont(Exception ex) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause must stay paired.
        MobclickAgent.onPageStart("TheDriverDetailActivity"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TheDriverDetailActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A pending refresh or load-more is dropped; onStart() loads the first page again.
        mHandler.removeCallbacksAndMessages(null);
    }
}
