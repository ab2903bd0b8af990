/*
 * Lets a customer find drivers near a device fix or near a manually chosen address, shown either
 * on a Baidu map or in a pull-to-refresh list. A fix or a pick saves coordinates to preferences
 * and calls queryNearByDrivers. Its HTTP callback replaces showDrivers and posts to handler.
 * Handler message 1 feeds the list adapter, rebuilds the map markers through Volley image loads
 * and fits the map; message 0 shows the reverse-geocoded address, 2 clears the map and may offer a
 * call, and 3 applies a manual pick. A marker tap gathers nearby free drivers into a pager, sized
 * by zoomDistance, or opens details, a busy popup or login.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.adapter.GetViewAdapter;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.AppTelsInfo;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.db.AppTelsInfoENtityManager;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.taltanix.daijia.consumer.tcyjclient.maker.DriverOverlay;
import com.taltanix.daijia.consumer.tcyjclient.params.ApiResult;
import com.taltanix.daijia.consumer.tcyjclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.tcyjclient.utils.BitmapCache;
import com.taltanix.daijia.consumer.tcyjclient.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.MyImageView;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ManuallyLocateActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.OneKeyOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TheDriverDetailActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.CloneUtils;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;

/**
 * Registers itself as the geocoder listener, the list's refresh listener, the map's marker
 * listener and the click listener of the screen's buttons, so those callbacks all land in the
 * methods below; as a touch listener it always returns false.
 */
public class NearDriverFragment extends BaseFragmentActivity implements OnGetGeoCoderResultListener, XListView.IXListViewListener, BaiduMap.OnMarkerClickListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Request codes for started activities; onActivityResult acts only on NEAR_DERVER_REQUESTCODE,
     * which both manual-locate entry points pass when they start ManuallyLocateActivity.
     */
    public static final int ONE_KEY_PHONE_REQUESTCODE = 20;
    public static final int NEAR_DERVER_REQUESTCODE = 21;
    public static final int ONE_KET_REQUESTCODE = 22;
    /**
     * mInfoWindow is the popup over the user's own location and busyInfoWindow the popup over a
     * tapped busy driver; a plain map tap hides either through hideInfoWindow.
     */
    private InfoWindow mInfoWindow, busyInfoWindow;
    private MapView mMapView;
    private Handler mHandler;
    private DriverAdapter adapter;
    /**
     * Latest query result. A successful reply swaps in a new list object. Handler message 1 hands
     * that same object to the adapter and then reverses it in place, so list rows and marker
     * z-indexes both follow the reversed order, and onMarkerClick reads a driver back by zIndex
     * minus one.
     */
    private List<Driver> showDrivers = new ArrayList<Driver>();
    /**
     * Free drivers found inside the box around a tapped marker; cleared and refilled on every tap
     * and handed to the pager adapter as the pager's content.
     */
    private List<Driver> areaDrivers = new ArrayList<Driver>();
    private List<AppTelsInfo> appTelsInfos = new ArrayList<AppTelsInfo>();
    private GeoCoder geoCoder = null;
    /**
     * write is reset to false by each locateMe and set to true by a manual pick; onResume and the
     * map-loaded callback requery from the stored lat and lng only while it is true. isonload
     * flips to true once the map first reports it has loaded.
     */
    private boolean write = false, isonload = false;
    private TextView titletx, list_titletx, textPhone;
    public TextView near_map_address;
    /**
     * customerLat and customerLng are the point combined with the drivers to fit the map bounds.
     * currentLat and currentLng feed the list/map toggle queries and the my-location popup. A fix
     * and a manual pick set both pairs to the same values.
     */
    private double customerLng = 0.0d;
    private double customerLat = 0.0d;
    private String currentAddress = "";
    private double currentLng = 0.0d;
    private double currentLat = 0.0d;
    /**
     * Set to true on a manual pick and not reset anywhere in this class.
     */
    private boolean isFromManually = false;
    public BDLocation bdLocation;
    public LocationClient locationClient;
    private BaiduMap mBaiduMap;
    private String city;
    private AppTelsInfo appTelsInfo;
    private ProgressDialog dialog = null;
    private DriverOverlay driverOverlay;
    private RelativeLayout relativeLayout1, relativeLayout2, layoutareadrivers, layout2;
    private Button btn_to_list, yijiandaijia, btn_to_main, btn_to_map, loc_by_hand, loc_refresh, zoom_in, zoom_out;
    private LinearLayout btnleft, btnright, map_handle, container, container2;
    private ViewPager listarea, listarea2;
    private ImageView btncancle, btncancle2;
    private GetViewAdapter gVadapter;
    /**
     * Map zoom truncated to an int and the distance that the table in setListener maps it to;
     * zoomDistance stays 0.0 until the first map status change, and onMarkerClick multiplies it by
     * 1000 to get the grouping box radius.
     */
    int zoomLevel;
    double zoomDistance;
    /**
     * Progress dialog of the latest driver query; each call replaces the reference with a new
     * dialog, and the reply, a failure or onDestroy dismisses the current one.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the intent's "title" extra; it is both the title text and the switch between
     * driver photos and names ("我要代驾") or car photos and names, and it picks the query's type
     * parameter.
     */
    private String order_type;
    /**
     * Counter for marker z-indexes; reset to 0 on each render and pre-incremented, so the markers
     * of n drivers get z-indexes 1 to n.
     */
    private int zIndex = 0;
    /**
     * Holds a cropped list photo. Each row's photo view keeps its own in its tag, and binding that
     * row again recycles it.
     */
    private Bitmap headBitmap;

    private AppTelsInfoENtityManager appTelsInfoENtityManager;
    private ImageFetcher imageFetcher;

    private XListView driver_list_view;

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    public static NearDriverFragment newInstance() {
        return new NearDriverFragment();
    }

    /**
     * Views are looked up first, then initView hides the built-in zoom control before mBaiduMap is
     * taken. order_type must be read before DriverOverlay and the adapter use it, and setListener
     * runs last because it uses mBaiduMap and the views found above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.near_driver_fragment);
        AppManager.getAppManager().addActivity(this);
        // Marker images load through this Volley queue, which onDestroy stops, while list row
        // photos go through imageFetcher.
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
        textPhone = (TextView) findViewById(R.id.textphone);
        layoutareadrivers = (RelativeLayout) findViewById(R.id.areadrivers);
        layout2 = (RelativeLayout) findViewById(R.id.areadrivers1);
        container = (LinearLayout) findViewById(R.id.containerzz);
        container2 = (LinearLayout) findViewById(R.id.containerzz1);
        listarea = (ViewPager) findViewById(R.id.areaViewpager);
        btnleft = (LinearLayout) findViewById(R.id.left);
        btnright = (LinearLayout) findViewById(R.id.right);
        btncancle = (ImageView) findViewById(R.id.btn_select);
        btncancle2 = (ImageView) findViewById(R.id.btn_select1);
        listarea2 = (ViewPager) findViewById(R.id.areaViewpager1);
        titletx = (TextView) findViewById(R.id.titletx);
        list_titletx = (TextView) findViewById(R.id.list_titletx);
        order_type = getIntent().getStringExtra("title");
        titletx.setText(order_type);
        list_titletx.setText(order_type);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.title_1);
        btn_to_list = (Button) findViewById(R.id.btn_to_list);
        btn_to_list.setOnClickListener(this);
        btn_to_main = (Button) findViewById(R.id.btn_to_main);
        btn_to_main.setOnClickListener(this);
        relativeLayout2 = (RelativeLayout) findViewById(R.id.title_2);
        btn_to_map = (Button) findViewById(R.id.btn_to_map);
        btn_to_map.setOnClickListener(this);
        driver_list_view = (XListView) findViewById(R.id.driver_list_view);
        mMapView = (MapView) findViewById(R.id.driver_map_view);
        map_handle = (LinearLayout) findViewById(R.id.map_handle);
        loc_by_hand = (Button) findViewById(R.id.loc_by_hand);
        loc_by_hand.setOnClickListener(this);
        loc_refresh = (Button) findViewById(R.id.loc_refresh);
        loc_refresh.setOnClickListener(this);
        zoom_in = (Button) findViewById(R.id.zoom_in);
        zoom_in.setOnClickListener(this);
        zoom_out = (Button) findViewById(R.id.zoom_out);
        zoom_out.setOnClickListener(this);
        near_map_address = (TextView) findViewById(R.id.near_map_address);
        yijiandaijia = (Button) findViewById(R.id.yijiandaijia);
        yijiandaijia.setOnClickListener(this);
        initView();
        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.getMap().setBuildingsEnabled(true);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setBuildingsEnabled(true);
        mBaiduMap.setOnMarkerClickListener(this);
        driverOverlay = new DriverOverlay(mMapView.getContext(), mBaiduMap, order_type);
        appTelsInfoENtityManager = new AppTelsInfoENtityManager(this);
        imageFetcher = new ImageFetcher(this);
        driver_list_view.setPullLoadEnable(false);  //关闭上拉加载更多
        adapter = new DriverAdapter(this);
        driver_list_view.setAdapter(adapter);
        mHandler = new Handler();
        driver_list_view.setXListViewListener(this);
        // isFromManually is still false on a fresh instance, so creation always starts a device
        // fix here.
        if (!isFromManually) {
            locateMe();
        }

        setListener();
    }

    /**
     * Scans the MapView's children for the first ZoomControls and hides it; the zoom_in and
     * zoom_out buttons drive zoom through performZoomIn and performZoomOut instead.
     */
    private void initView() {
        int childCount = mMapView.getChildCount();
        View zoom = null;
        for (int i = 0; i < childCount; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom = child;
                break;
            }
        }
        zoom.setVisibility(View.GONE);
    }

    /**
     * Creates the geocoder and the location client only on the first call, so the listener is
     * registered once and later calls just restart the client. Each call also resets write and
     * shows a cancellable progress dialog; the listener stops the client after its first reply, so
     * one call yields one fix.
     */
    @SuppressLint("CommitPrefEdits")
    private void locateMe() {
        write = false;
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(this);
        }

        if (locationClient == null) {
            LocationClientOption locationClientOption = new LocationClientOption();
            // Fixes come as "bd09ll" latitude/longitude, the coordinate type the Baidu map uses,
            // so they go straight into map updates and the driver query.
            locationClientOption.setCoorType("bd09ll");
            locationClientOption.setOpenGps(true);
            locationClientOption.setIsNeedAddress(false);
            //需要获取方向
            locationClientOption.setNeedDeviceDirect(true);
            locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClient = new LocationClient(this);
            locationClient.setLocOption(locationClientOption);
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // The locating dialog closes on every reply, whether the fix is usable or not.
                    if (dialog.isShowing()) dialog.dismiss();
                    // Only GPS fixes, network fixes and the codes 65 and 66 are used; a null
                    // location or any other type stops the client and posts message 2, which
                    // clears the map and may offer to call.
                    if (location == null || !(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == 65 || location.getLocType() == 66)) {
                        locationClient.stop();
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    // 构造定位数据
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The customer and current pairs both take the fix, so the bounds centre and
                    // the toggle queries agree until a manual pick replaces them.
                    customerLat = location.getLatitude();
                    customerLng = location.getLongitude();
                    currentLat = location.getLatitude();
                    currentLng = location.getLongitude();

                    // Skipped once onDestroy has nulled mMapView; otherwise it recentres on the
                    // fix and moves the my-location dot with the fix's accuracy radius and
                    // heading.
                    if (mBaiduMap != null && mMapView != null) {
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
                        mBaiduMap.animateMapStatus(u);
                        MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(location.getRadius())
                                        // 此处设置开发者获取到的方向信息，顺时针0-360
                                .direction(location.getDirection()).latitude(location.getLatitude())
                                .longitude(location.getLongitude()).build();
                        mBaiduMap.setMyLocationData(locData);
                    }

                    // The reverse geocode answer arrives in onGetReverseGeoCodeResult, which
                    // stores the city and address and posts message 0.
                    if (geoCoder != null) {
                        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
                        reverseGeoCodeOption.location(latLng);
                        geoCoder.reverseGeoCode(reverseGeoCodeOption);
                    }

                    // lat and lng are the keys that onRefresh and onResume read back; orderLat and
                    // orderLng get the same fix.
                    SharedPreferences.Editor editor = getPreferencesEditor();
                    if (editor != null) {
                        editor.putFloat("lat", (float) location.getLatitude());
                        editor.putFloat("lng", (float) location.getLongitude());
                        editor.putFloat("orderLat", (float) location.getLatitude());
                        editor.putFloat("orderLng", (float) location.getLongitude());
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    }
                    // The driver query starts at once and does not wait for the address lookup;
                    // stopping the client afterwards keeps this to a single fix.
                    queryNearByDrivers(location.getLatitude(), location.getLongitude());
                    locationClient.stop();
                }
            });
        }
        // The dialog is created right after start and the listener dismisses it on the next reply.
        locationClient.start();
        dialog = ProgressDialog.show(this, null, "定位中...");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 执行放大地图操作
     */
    private void performZoomIn() {
        // Steps one level in and clamps to the map's maximum: at zoom 18.5 with a maximum of 19,
        // the target 19.5 becomes 19.
        float zoomMaxLevel = mBaiduMap.getMaxZoomLevel();
        float zoomLevel = mBaiduMap.getMapStatus().zoom + 1;
        if (zoomLevel > zoomMaxLevel) {
            zoomLevel = zoomMaxLevel;
        }

        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 执行缩小地图操作
     */
    private void performZoomOut() {
        // Steps one level out and clamps to the map's minimum: at zoom 3.4 with a minimum of 3,
        // the target 2.4 becomes 3.
        float zoomMinLevel = mBaiduMap.getMinZoomLevel();
        float zoomLevel = mBaiduMap.getMapStatus().zoom - 1;
        if (zoomLevel < zoomMinLevel) {
            zoomLevel = zoomMinLevel;
        }

        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mBaiduMap.animateMapStatus(u);
    }

    @Override
    public void onDestroy() {
        // Nulling mMapView makes the later `mMapView != null` checks skip map work and the
        // no-driver dialog in callbacks that arrive after destruction.
        if (mMapView != null) mMapView.onDestroy();
        if (geoCoder != null) {
            geoCoder.destroy();
        }
        geoCoder = null;
        mMapView = null;
        // The query's progress dialog is dismissed here as well, since a reply that never comes
        // would otherwise leave it open.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Locating, its dialog, a pending refresh and the marker queue end here, so no late
        // callback shows a dialog on the closed screen.
        if (locationClient != null) locationClient.stop();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        mHandler.removeCallbacksAndMessages(null);
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mMapView != null) mMapView.onPause();
        super.onPause();
        MobclickAgent.onPageEnd("NearDriverFragment");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
        MobclickAgent.onPageStart("NearDriverFragment");
        MobclickAgent.onResume(this);
        // On the first resume the requery waits for the map to report loaded; later resumes
        // requery at once from the stored lat and lng when write is set and no manual pick has
        // happened.
        if (!isonload) {
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    isonload = true;
                    if (write) {
                        SharedPreferences sp = getMyPreferences();
                        double lat = sp.getFloat("lat", 0);
                        double lng = sp.getFloat("lng", 0);
                        queryNearByDrivers(lat, lng);
                    }
                }
            });
        } else {
            if (write && !isFromManually) {
                SharedPreferences sp = getMyPreferences();
                double lat = sp.getFloat("lat", 0);
                double lng = sp.getFloat("lng", 0);
                queryNearByDrivers(lat, lng);
            }
        }
    }

    /**
     * Chooses the phone number shown in textPhone from the stored AppTelsInfo rows, in order of
     * preference: same city and company (logged-in users only), same city and main, same city and
     * not main, then any main row. The first row with a non-null tel in the first successful pass
     * wins; if none matches, the text is empty. appTelsInfo is left at the last row examined.
     */
    private void loadCallNumber() {
        // 找到一个符合当前城市和公司的电话
        SharedPreferences sharedPreferences = getMyPreferences();
        Long companyID = sharedPreferences.getLong("companyID", 0);
        boolean isLogin = sharedPreferences.getBoolean("login", false);
        String city = sharedPreferences.getString("city", "");
        appTelsInfos = appTelsInfoENtityManager.findAll();
        String tel = "";

        // tel is still empty here, so the first branch of each isBlank test runs and the loops
        // below decide the number.
        if (isLogin) {
            if (StringUtils.isBlank(tel)) {
                for (int i = 0; i < appTelsInfos.size(); i++) {
                    appTelsInfo = appTelsInfos.get(i);
                    // Logged-in first pass: the row must match both the stored city and the stored
                    // companyID.
                    if (appTelsInfo.city.equals(city) && companyID == appTelsInfo.companyID) {
                        if (appTelsInfo.tel != null) {
                            tel = appTelsInfo.tel;
                            break;
                        }
                    }
                }
                // Second pass: a main row for the city, used when the company pass found nothing.
                if (StringUtils.isBlank(tel)) {
                    for (int i = 0; i < appTelsInfos.size(); i++) {
                        appTelsInfo = appTelsInfos.get(i);
                        if (appTelsInfo.city.equals(city) && appTelsInfo.isMain) {
                            if (appTelsInfo.tel != null) {
                                tel = appTelsInfo.tel;
                                break;
                            }
                        }
                    }
                }
                // Third pass: any non-main row for the city. For example, with rows (city X,
                // non-main, tel a) and (city X, main, tel b), the main pass already returns b.
                if (StringUtils.isBlank(tel)) {
                    for (int i = 0; i < appTelsInfos.size(); i++) {
                        appTelsInfo = appTelsInfos.get(i);
                        if (appTelsInfo.city.equals(city) && !appTelsInfo.isMain) {
                            if (appTelsInfo.tel != null) {
                                tel = appTelsInfo.tel;
                                break;
                            }
                        }
                    }
                }
            } else {
                if (appTelsInfo.tel != null) {
                    tel = appTelsInfo.tel;
                }
            }
        } else {
            // Logged-out users skip the company pass and start with the city's main row.
            if (StringUtils.isBlank(tel)) {
                if (StringUtils.isBlank(tel)) {
                    for (int i = 0; i < appTelsInfos.size(); i++) {
                        appTelsInfo = appTelsInfos.get(i);
                        if (appTelsInfo.city.equals(city) && appTelsInfo.isMain) {
                            if (appTelsInfo.tel != null) {
                                tel = appTelsInfo.tel;
                                break;
                            }
                        }
                    }
                }
                if (StringUtils.isBlank(tel)) {
                    for (int i = 0; i < appTelsInfos.size(); i++) {
                        appTelsInfo = appTelsInfos.get(i);
                        if (appTelsInfo.city.equals(city) && !appTelsInfo.isMain) {
                            if (appTelsInfo.tel != null) {
                                tel = appTelsInfo.tel;
                                break;
                            }
                        }
                    }
                }
            } else {
                if (appTelsInfo.tel != null) {
                    tel = appTelsInfo.tel;
                }
            }
        }

        // Fallback across all cities: the first main row with a number, used when nothing matched
        // the stored city.
        if (StringUtils.isBlank(tel)) {
            for (int i = 0; i < appTelsInfos.size(); i++) {
                appTelsInfo = appTelsInfos.get(i);
                if (appTelsInfo.isMain) {
                    if (appTelsInfo.tel != null) {
                        tel = appTelsInfo.tel;
                        break;
                    }
                }
            }
        }
        textPhone.setText(tel);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start lets a login, or a new city saved by the reverse geocode, show
        // the matching number when the screen comes back.
        loadCallNumber();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posts the coordinates to the "queryNearDrivers" endpoint behind a progress dialog. Success
     * with code 0 replaces showDrivers; any 200 reply posts message 1, a thrown exception posts
     * message 2. Each call creates a new progress dialog.
     */
    public void queryNearByDrivers(double lat, double lng) {
        progressDialog = ProgressDialog.show(this, null, "加载中...");
        progressDialog.setCanceledOnTouchOutside(true);
        String url = HttpSender.getTargetV3URL("queryNearDrivers");
        List<NameValuePair> pairs = new LinkedList<>();
        // The timestamp, coordinates and appKey are the pairs in the list when getToken is called;
        // the token is added after them.
        pairs.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        pairs.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
        pairs.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
        pairs.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        String token = SecurityUtils.getToken(pairs);
        pairs.add(new BasicNameValuePair("token", token));
        // type is appended after the token, so getToken saw the list without it; it is 0 for
        // "我要代驾", 1 for "我要专车" and left out for any other title.
        if (order_type.equals("我要代驾")) {
            pairs.add(new BasicNameValuePair("type", String.valueOf(0)));
        }

        if (order_type.equals("我要专车")) {
            pairs.add(new BasicNameValuePair("type", String.valueOf(1)));
        }
        HttpSender.me().httpPost(url, pairs, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // The progress dialog closes on every response, whatever its status.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only status 200 posts a message; any other status just closes the dialog and
                // leaves the list and map as they were.
                if (response.getStatusLine().getStatusCode() == 200) {
                    try {
                        String responseStr = IoUtils.readInputStream(response.getEntity().getContent());
                        ApiResult apiResult = Json.get().toObject(responseStr, ApiResult.class);
                        // Only code 0 replaces the list; a different code keeps the previous
                        // drivers, yet still posts message 1 so the refresh indicator stops.
                        if (apiResult.code == 0) {
                            JsonArray array = apiResult.data.getAsJsonArray();
                            List<Driver> temp = new LinkedList<>();
                            // A null or JSON-null data array yields an empty list, which message 1
                            // treats as no drivers nearby.
                            if (array != null && !array.isJsonNull()) {
                                for (final JsonElement je : array) {
                                    Driver driver = Json.get().toObject(je.toString(), Driver.class);
                                    temp.add(driver);
                                }
                            }
                            // Assigning a new list object is what makes DriverImageListener
                            // instances from the previous render, which hold the old object, drop
                            // their late answers.
                            showDrivers = (List<Driver>) CloneUtils.clone(temp);
                        }
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        // A parse failure also posts message 1, so the list's refresh indicator
                        // still stops and the current list is redrawn.
                        handler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void onExcepiont(Exception ex) {
                // A network failure posts message 2, which clears the markers and may offer the
                // call dialog.
                handler.sendEmptyMessage(2);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 附近没有司机的处理
     */
    private void checked() {
        // Called from handler messages 1 and 2.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog appears only when the result is empty and the screen is not destroyed. The
        // call uses the number shown in textPhone at the moment of the click.
        if (showDrivers.isEmpty() && mMapView != null) {
            builder.setTitle("温馨提示");
            builder.setMessage("附近无可用司机，是否拨打电话" + textPhone.getText().toString());
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Utils.call(NearDriverFragment.this, textPhone.getText().toString());
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    @Override
    public void onRefresh() {
        // Requeries two seconds after the pull, from the stored lat and lng (0 when none are
        // stored); handler message 1 then stops the refresh indicator.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getMyPreferences();
                double lat = sp.getFloat("lat", 0);
                double lng = sp.getFloat("lng", 0);
                queryNearByDrivers(lat, lng);
            }
        }, 2 * 1000);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Only reverse geocoding is requested in this class, so forward results are ignored.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Without address details nothing is saved or shown and the address label keeps its old
        // text.
        ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
        if (addressComponent != null) {
            SharedPreferences.Editor editor = getPreferencesEditor();
            String city = addressComponent.city;
            // A blank city keeps the previously stored one, so loadCallNumber still matches by the
            // last known city.
            if (StringUtils.isNotBlank(city)) {
                editor.putString("city", city);
            }

            // 地址由区、街道和门牌号拼接而成
            String address = "";

            String district = addressComponent.district;
            if (StringUtils.isNotBlank(district)) {
                // Blank parts are skipped and the rest are joined with no separator: district "A",
                // a blank street and number "5" give "A5"; all blank gives an empty string.
                address = String.format("%s", district);
            }

            String street = addressComponent.street;
            if (StringUtils.isNotBlank(street)) {
                address = String.format("%s%s", address, street);
            }

            String streetNumber = addressComponent.streetNumber;
            if (StringUtils.isNotBlank(streetNumber)) {
                address = String.format("%s%s", address, streetNumber);
            }

            // The address is stored, then message 0 puts it into the label and currentAddress on
            // the handler's thread.
            editor.putString("address", address);
            ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

            Message message = handler.obtainMessage();
            message.what = 0;
            message.obj = address;
            message.sendToTarget();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled pick is ignored apart from the superclass call.
        if (resultCode == RESULT_OK && requestCode == NEAR_DERVER_REQUESTCODE) {

            /** 选择地址后重置地理位置和地址描述*/
            isFromManually = true;
            // Missing extras fall back to -1 for both coordinates, and that value is stored and
            // queried like any other.
            double lat = data.getDoubleExtra("lat", -1d);
            double lng = data.getDoubleExtra("lng", -1d);
            // Setting write makes the map-loaded callback in onResume requery from the stored
            // pick.
            write = true;

            SharedPreferences.Editor editor = getPreferencesEditor();
            if (editor != null) {
                // 存入用户选择的位置
                editor.putFloat("orderLat", (float) lat);
                editor.putFloat("orderLng", (float) lng);

                editor.putFloat("lat", (float) lat);
                editor.putFloat("lng", (float) lng);
                ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
            }

            LatLng latLng = new LatLng(lat, lng);
            if (mBaiduMap != null && mMapView != null) {
                // The dot uses a fixed accuracy of 60 and heading of 0.5 because a picked point
                // has no device reading behind it.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(60)
                        .direction(0.5f).latitude(lat)
                        .longitude(lng).build();
                mBaiduMap.setMyLocationData(locData);

                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
                mBaiduMap.animateMapStatus(u);
            }
            // Message 3 carries the address and coordinates in a Bundle; the handler updates the
            // fields and runs the query.
            String address = data.getStringExtra("address");
            Message message = handler.obtainMessage();
            message.what = 3;
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putDouble("lat", lat);
            bundle.putDouble("lng", lng);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /**
     * Built while the activity is constructed, so it handles messages on the thread that created
     * the activity; network and geocode callbacks post here instead of touching the views
     * themselves.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Reverse geocode result: remembered as currentAddress for the my-location popup
                // and the one-key order, and shown in the label.
                case 0:
                    String address = (String) msg.obj;
                    currentAddress = address;
                    near_map_address.setText("------");
                    near_map_address.setText(String.format("当前位置：%s", address));
                    break;
                case 1:

                    // The refresh time shown under the list is the time this message is handled,
                    // in "yyyy-MM-dd HH:mm".
                    String date = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    driver_list_view.stopRefresh();
                    driver_list_view.stopLoadMore();
                    driver_list_view.setRefreshTime(date);
                    // The adapter keeps this same list object, so the reversal below also reorders
                    // its rows.
                    adapter.setList(showDrivers);
                    // An empty result offers a call and clears the markers; the code below then
                    // fits the map to the customer point alone.
                    if (showDrivers.isEmpty()) {
                        checked();
                        if (mMapView != null) mBaiduMap.clear();
                    }
                    // Once onDestroy has nulled mMapView, no markers are drawn.
                    if (showDrivers == null || mMapView == null) break;
                    mBaiduMap.clear();
                    // Markers are numbered after the reversal: for drivers returned as A, B, C the
                    // order becomes C, B, A, so C gets zIndex 1 and A gets 3, and tapping A's
                    // marker reads index 2, which is A.
                    Collections.reverse(showDrivers);
                    zIndex = 0;
                    for (Driver driver : showDrivers) {
                        if (order_type.equals("我要代驾")) {
                            // Each marker is added only when its image request answers, in answer
                            // order; the zIndex passed fixes its link back to the list whatever
                            // that order.
                            imageLoader.get(driver.driverHead, new DriverImageListener(driver, ++zIndex));
                        } else {
                            imageLoader.get(driver.carPhoto, new DriverImageListener(driver, ++zIndex));
                        }
                    }
                    // The bounds cover every driver plus the customer point, so the user's
                    // position stays in view.
                    LatLng latLng = new LatLng(customerLat, customerLng);
                    LatLngBounds bounds = DriverOverlay.getBounds(showDrivers, latLng);
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
                    break;
                case 2:
                    // Failure path: clears the markers and may offer the call dialog, whatever the
                    // cause.
                    if (mMapView != null) mBaiduMap.clear();
                    checked();
                    break;
                case 3:
                    // 手动输入地址的选择
                    Bundle bundle = msg.getData();
                    // Applies a manual pick: address, current and customer coordinates all take
                    // the picked values before the query runs.
                    String address3 = bundle.getString("address", null);
                    double lat = bundle.getDouble("lat", 0d);
                    double lng = bundle.getDouble("lng", 0d);
                    currentAddress = address3;
                    currentLat = lat;
                    currentLng = lng;
                    customerLat = lat;
                    customerLng = lng;
                    near_map_address.setText(String.format("当前位置：%s", address3));
                    queryNearByDrivers(lat, lng);
                    break;
            }
            return false;
        }
    });


    @Override
    public boolean onMarkerClick(Marker marker) {
        SharedPreferences prefs = getMyPreferences();
        // 获取是否登陆的状态
        boolean isLogin = prefs.getBoolean("login", false);
        // zIndex was given as the list position plus one in handler message 1, so subtracting one
        // gives the driver's position in showDrivers.
        int index = marker.getZIndex() - 1;

        /** 判断轮廓框中有没有其他的司机*/
        double[] area = DriverOverlay.getAround(marker.getPosition().latitude, marker.getPosition().longitude, 1 * zoomDistance * 1000);
        // The box half-size is zoomDistance times 1000: at zoom 14 zoomDistance is 1, giving 1000
        // around the marker's position.
        if (areaDrivers != null) {
            areaDrivers.clear();
        }
        for (Driver driver : showDrivers) {
            double lat = driver.driverLat;
            double lng = driver.driverLng;
            // area is read as minimum latitude, minimum longitude, maximum latitude, maximum
            // longitude; only free drivers (status 0) strictly inside count, so the tapped driver
            // itself counts only if free.
            if (lat > area[0] && lat < area[2] && lng < area[3] && lng > area[1] && driver.driverStatus == 0) {
                areaDrivers.add(driver);
            }
        }

        // Two or more free drivers open a pager: exactly two use the second layout with two pages
        // kept offscreen, three or more use the first layout with three.
        if (areaDrivers.size() > 1) {
            if (areaDrivers.size() == 2) {
                layout2.setVisibility(View.VISIBLE);
                layoutareadrivers.setVisibility(View.GONE);
                gVadapter = new GetViewAdapter(NearDriverFragment.this, areaDrivers, order_type);
                listarea2.setPageMargin(10);
                listarea2.setClipChildren(false);
                listarea2.setOffscreenPageLimit(2);
                listarea2.setAdapter(gVadapter);
            } else {
                layout2.setVisibility(View.GONE);
                layoutareadrivers.setVisibility(View.VISIBLE);
                gVadapter = new GetViewAdapter(NearDriverFragment.this, areaDrivers, order_type);
                listarea.setPageMargin(10);
                listarea.setClipChildren(false);
                listarea.setOffscreenPageLimit(3);
                listarea.setAdapter(gVadapter);

            }
            container.setClipChildren(false);
            container2.setClipChildren(false);

            // The right arrow appears only when there are more than three drivers; the left arrow
            // starts hidden on the first page.
            if (areaDrivers.size() <= 3) {
                btnleft.setVisibility(View.GONE);
                btnright.setVisibility(View.GONE);
            } else {
                btnleft.setVisibility(View.GONE);
                btnright.setVisibility(View.VISIBLE);
            }
        } else {
            // With at most one free driver in the box, the tap acts on the tapped driver alone.
            if (isLogin) { //已经登录了
                // Not logged in skips this lookup and opens the login screen instead.
                final Driver busyDriver = showDrivers.get(index);
                // A free driver opens the detail screen; a busy one gets a popup with the name and
                // "正在忙碌中..." that a tap on it hides.
                if (busyDriver.driverStatus == 0) {
                    Intent intent = new Intent();
                    intent.setClass(NearDriverFragment.this, TheDriverDetailActivity.class);
                    intent.putExtra("driver", showDrivers.get(index));
                    intent.putExtra("order_type", order_type);
                    startActivity(intent);
                } else {
                    Button button = new Button(this);
                    button.setBackgroundResource(R.drawable.popup2);
                    button.getBackground();
                    button.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                    button.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                    button.setGravity(Gravity.CENTER);
                    button.setText(showDrivers.get(index).driverName + "正在忙碌中...");
                    InfoWindow.OnInfoWindowClickListener busyInfoWindowListener = new InfoWindow.OnInfoWindowClickListener() {
                        public void onInfoWindowClick() {
                            mBaiduMap.hideInfoWindow();
                        }
                    };

                    LatLng busyDriverLatlng = new LatLng(busyDriver.driverLat, busyDriver.driverLng);
                    // 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
                    busyInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), busyDriverLatlng, -button.getHeight(), busyInfoWindowListener);

                    // 显示InfoWindow
                    mBaiduMap.showInfoWindow(busyInfoWindow);
                }
            } else { // 没有登录
                Intent intent = new Intent();
                intent.setClass(NearDriverFragment.this, LoginActivity.class);
                startActivity(intent);
            }
        }
        // Returning true marks the tap as handled by this listener.
        return true;
    }

    private void setListener() {
        // Touches anywhere in the container are passed to the pager, so a swipe on the side pages
        // that clipChildren leaves visible still turns it.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return listarea.dispatchTouchEvent(event);
            }
        });
        // The left arrow's visibility is judged from the page before the move, then the pager
        // steps back one page.
        btnleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listarea.getCurrentItem() == 0) {
                    btnleft.setVisibility(View.GONE);
                } else {
                    btnleft.setVisibility(View.VISIBLE);
                }
                listarea.setCurrentItem(listarea.getCurrentItem() - 1, true);
            }
        });
        // Steps forward unless already on the last page, then hides the right arrow once the last
        // page is reached.
        btnright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listarea.getCurrentItem() < gVadapter.getCount() - 1) {
                    listarea.setCurrentItem(listarea.getCurrentItem() + 1, true);
                }
                if (listarea.getCurrentItem() == gVadapter.getCount() - 1) {
                    btnright.setVisibility(View.GONE);
                } else {
                    btnright.setVisibility(View.VISIBLE);
                }
            }
        });
        // The close buttons hide their own pager layout and consume the touch.
        btncancle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layoutareadrivers.setVisibility(View.GONE);
                return true;
            }
        });
        btncancle2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layout2.setVisibility(View.GONE);
                return true;
            }
        });

        /**设置监听，在第一页时隐藏左箭头，在最后一页时隐藏右箭头*/
        listarea.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            // Arrow visibility follows the current page during every scroll: hidden left on the
            // first page, hidden right on the last.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listarea.getCurrentItem() == 0) {
                    btnleft.setVisibility(View.GONE);
                } else {
                    btnleft.setVisibility(View.VISIBLE);
                }

                if (listarea.getCurrentItem() == gVadapter.getCount() - 1) {
                    btnright.setVisibility(View.GONE);
                } else {
                    btnright.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tapping the my-location popup opens the manual locate screen for a result under
        // NEAR_DERVER_REQUESTCODE.
        final InfoWindow.OnInfoWindowClickListener infoWindowListener = new InfoWindow.OnInfoWindowClickListener() {
            public void onInfoWindowClick() {
                Intent mapAddressIntent = new Intent();
                mapAddressIntent.setClass(NearDriverFragment.this, ManuallyLocateActivity.class);
                startActivityForResult(mapAddressIntent, NEAR_DERVER_REQUESTCODE);
            }
        };

        // Builds the popup from currentAddress at the current coordinates, so it shows the last
        // reverse-geocoded or picked address.
        mBaiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
            @Override
            public boolean onMyLocationClick() {
                // 创建InfoWindow展示的view
                Button button = new Button(NearDriverFragment.this);
                button.setBackgroundResource(R.drawable.popup2);
                button.getBackground();
                button.setGravity(Gravity.CENTER);
                button.setText(currentAddress);
                // 创建InfoWindow
                mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), new LatLng(currentLat, currentLng), -10, infoWindowListener);
                // 显示InfoWindow
                mBaiduMap.showInfoWindow(mInfoWindow);
                // Returns false, leaving the tap unconsumed.
                return false;
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                //改变地图状态开始时
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                //地图状态变化结束
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                //地图状态改变中
                zoomLevel = (int) (mBaiduMap.getMapStatus().zoom);
                // Maps the integer zoom to the grouping distance used by onMarkerClick; a zoom of
                // 15.7 truncates to 15, giving 0.5 and a box radius of 500. Levels outside 3 to 19
                // match no case and keep the previous value.
                switch (zoomLevel) {
                    case 3:
                        zoomDistance = 2000;
                        break;
                    case 4:
                        zoomDistance = 1000;
                        break;
                    case 5:
                        zoomDistance = 500;
                        break;
                    case 6:
                        zoomDistance = 200;
                        break;
                    case 7:
                        zoomDistance = 100;
                        break;
                    case 8:
                        zoomDistance = 50;
                        break;
                    case 9:
                        zoomDistance = 25;
                        break;
                    case 10:
                        zoomDistance = 20;
                        break;
                    case 11:
                        zoomDistance = 10;
                        break;
                    case 12:
                        zoomDistance = 5;
                        break;
                    case 13:
                        zoomDistance = 2;
                        break;
                    case 14:
                        zoomDistance = 1;
                        break;
                    case 15:
                        zoomDistance = 0.5;
                        break;
                    case 16:
                        zoomDistance = 0.2;
                        break;
                    case 17:
                        zoomDistance = 0.1;
                        break;
                    case 18:
                        zoomDistance = 0.05;
                        break;
                    case 19:
                        zoomDistance = 0.02;
                        break;
                }
            }
        });

        // A plain map tap hides the popup and both driver pagers.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            /**
             * 地图单击事件回调函数
             *
             * @param point 点击的地理坐标
             */
            public void onMapClick(LatLng point) {
                mBaiduMap.hideInfoWindow();
                layoutareadrivers.setVisibility(View.GONE);
                layout2.setVisibility(View.GONE);
            }

            /**
             * 地图内 Poi 单击事件回调函数
             *
             * @param poi 点击的 poi 信息
             */
            public boolean onMapPoiClick(MapPoi poi) {
                return false;
            }
        });
        // Same registration as in onCreate.
        mBaiduMap.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switching to the list hides the map and its controls and requeries at the current
            // coordinates; the list rows come from the same result.
            case R.id.btn_to_list:
                relativeLayout1.setVisibility(View.GONE);
                relativeLayout2.setVisibility(View.VISIBLE);
                map_handle.setVisibility(View.GONE);
                mMapView.setVisibility(View.GONE);
                driver_list_view.setVisibility(View.VISIBLE);
                queryNearByDrivers(currentLat, currentLng);
                break;
            case R.id.btn_to_main:
                finish();
                break;
            case R.id.btn_to_map:
                relativeLayout1.setVisibility(View.VISIBLE);
                relativeLayout2.setVisibility(View.GONE);
                map_handle.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.VISIBLE);
                // The old results and their markers are dropped before the new query for the map
                // view, so no marker points into the emptied list.
                if (showDrivers != null) showDrivers.clear();
                // Clearing the map removes the markers, while the map listeners set in setListener
                // stay registered.
                mBaiduMap.clear();
                driver_list_view.setVisibility(View.GONE);
                queryNearByDrivers(currentLat, currentLng);
                break;
            case R.id.loc_by_hand:
                // Both manual entry points use NEAR_DERVER_REQUESTCODE, so onActivityResult
                // handles either.
                Intent listAddressIntent = new Intent();
                listAddressIntent.setClass(this, ManuallyLocateActivity.class);
                startActivityForResult(listAddressIntent, NEAR_DERVER_REQUESTCODE);
                break;
            case R.id.loc_refresh:
                // Starts a new device fix, which also resets write.
                locateMe();
                break;
            case R.id.zoom_in:
                performZoomIn();
                break;
            case R.id.zoom_out:
                performZoomOut();
                break;

            case R.id.yijiandaijia://一键代驾
                SharedPreferences prefs = getMyPreferences();
                // 获取是否登陆的状态
                boolean isLogin = prefs.getBoolean("login", false);
                // Logged-in users go to the one-key order screen with the order type and current
                // address; others are sent to login. Any exception from starting either screen is
                // caught and ignored.
                try {
                    if (isLogin) {
                        Intent oneKeyOrderIntent = new Intent(this, OneKeyOrderActivity.class);
                        oneKeyOrderIntent.putExtra("order_type", order_type);
                        // The receiving screen reads the address under the key "currenAddress",
                        // spelled as here.
                        oneKeyOrderIntent.putExtra("currenAddress", currentAddress);
                        startActivity(oneKeyOrderIntent);
                    } else { // 没有登录
                        Intent loginIntent = new Intent();
                        loginIntent.setClass(this, LoginActivity.class);
                        startActivity(loginIntent);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * 和异步加载图片相关
     */
    class DriverImageListener implements ImageLoader.ImageListener {
        /**
         * driver gives the marker position and view; markerIndex becomes the marker's zIndex,
         * which onMarkerClick turns back into a list index.
         */
        private Driver driver;
        private int markerIndex;
        // The list markerIndex points into; once a newer result replaces it, the answer adds no
        // marker.
        private List<Driver> drivers = showDrivers;

        public DriverImageListener(Driver driver, int markerIndex) {
            this.driver = driver;
            this.markerIndex = markerIndex;
        }

        /**
         * A failed image load still adds a marker, using the default photo, so every driver in the
         * render gets one.
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (drivers != showDrivers) return;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_driver_photo);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(createView(driver, bitmap)));
            OverlayOptions op = new MarkerOptions().position(new LatLng(driver.driverLat, driver.driverLng)).icon(icon).zIndex(markerIndex);
            mBaiduMap.addOverlay(op);
            // The decoded default photo is recycled once the marker icon has been built from the
            // rendered view.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        /**
         * Volley first calls this with a null bitmap when the image is not cached and again when
         * it arrives, so the null check adds at most one marker per request.
         */
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (drivers != showDrivers) return;
            Bitmap bitmap = response.getBitmap();
            if (bitmap != null) {
                // Crops the photo to a round bitmap with radius 40 before it is placed in the
                // marker view.
                bitmap = Utils.getCroppedRoundBitmap(bitmap, 40);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(createView(driver, bitmap)));
                if (icon != null) {
                    OverlayOptions op = new MarkerOptions().position(new LatLng(driver.driverLat, driver.driverLng)).icon(icon).zIndex(markerIndex);
                    mBaiduMap.addOverlay(op);
                }
                // The cropped bitmap is recycled once the icon has been built.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * 传入View,返回Bitmap
         */
        public Bitmap getBitmapFromView(View view) {
            // The old drawing cache is dropped first so that the fresh layout is what gets
            // captured.
            view.destroyDrawingCache();
            // Measured with no size limits and laid out at its natural size, since the view is
            // never attached to a window.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            return view.getDrawingCache(true);
        }

        /**
         * 自定义View
         */
        private View createView(Driver driver, Bitmap bitmap) {
            // A free driver gets the full overlay with stars, name and photo; a busy driver gets
            // the busy layout, which uses no photo. Any exception while filling falls back to a
            // bare map_overlay.
            View v = null;
            LayoutInflater inflater = LayoutInflater.from(NearDriverFragment.this);
            try {
                if (driver.driverStatus == 0) {
                    v = inflater.inflate(R.layout.map_overlay, null);
                    RelativeLayout realtiveLayout = (RelativeLayout) v.findViewById(R.id.near_map_maker);
                    realtiveLayout.setBackgroundResource(R.drawable.overlay_free);

                    /** 获取并赋值五个星星*/
                    ImageView start01 = (ImageView) v.findViewById(R.id.map_overlay_start01);
                    ImageView start02 = (ImageView) v.findViewById(R.id.map_overlay_start02);
                    ImageView start03 = (ImageView) v.findViewById(R.id.map_overlay_start03);
                    ImageView start04 = (ImageView) v.findViewById(R.id.map_overlay_start04);
                    ImageView start05 = (ImageView) v.findViewById(R.id.map_overlay_start05);

                    // Collected in an array so that the star index can address each star by rating
                    // position.
                    ImageView[] starts = new ImageView[5];
                    starts[0] = start01;
                    starts[1] = start02;
                    starts[2] = start03;
                    starts[3] = start04;
                    starts[4] = start05;

                    double starLevel = driver.driverStar;

                    // 评分为0时五个星星统一设置
                    if (starLevel == 0) {
                        // A zero rating lights all five stars.
                        start01.setImageResource(R.drawable.map_info_bright_star);
                        start02.setImageResource(R.drawable.map_info_bright_star);
                        start03.setImageResource(R.drawable.map_info_bright_star);
                        start04.setImageResource(R.drawable.map_info_bright_star);
                        start05.setImageResource(R.drawable.map_info_bright_star);
                    }

                    // 最近的i个小星星点亮
                    int star = (int) starLevel;
                    // The integer part lights that many stars from the first; a rating of 3.6
                    // lights three.
                    for (int i = 0; i < star; i++) {
                        starts[i].setImageResource(R.drawable.map_info_bright_star);
                    }

                    //判断i+0.5个星星是否需要点亮
                    if (starLevel - star >= 0.5) {
                        // A fraction of at least one half sets the next star to the half-star
                        // image: 3.6 marks the fourth, and the fifth keeps its layout default.
                        starts[star].setImageResource(R.drawable.map_info_ban_star);
                    }


                    /** 获取driver的工号、用户名以及driver头像*/
                    TextView workIdTextView = (TextView) v.findViewById(R.id.map_drive_workid);
                    TextView nameTextView = (TextView) v.findViewById(R.id.map_drive_name);

                    ImageView map_driver_photo = (ImageView) v.findViewById(R.id.map_driver_photo_m);
                    // The photo is the cropped or default bitmap passed in.
                    map_driver_photo.setImageBitmap(bitmap);

                    /** 根据driver的身份赋值不同的名称*/
                    if (order_type.equals("我要代驾")) {
                        // The "我要代驾" title shows the driver's name with the work id visible; any
                        // other title shows the car name and empties the work id.
                        nameTextView.setText(driver.driverName);
                        workIdTextView.setVisibility(View.VISIBLE);
                        workIdTextView.setText("" + driver.driverUserName);
                    } else {
                        nameTextView.setText(driver.carName);
                        workIdTextView.setText("");
                    }
                } else {
                    v = inflater.inflate(R.layout.map_overlay_busy, null);
                }
            } catch (Exception e) {
                // On any exception a bare overlay replaces the partial one, so a marker is still
                // drawn.
                v = inflater.inflate(R.layout.map_overlay, null);
            }
            return v;
        }
    }


    /**
     * Cached row views, stored in the row's tag so a recycled row skips findViewById.
     */
    final class ViewHolder {
        public TextView driver_nameTextView;
        public TextView driver_numberTextView;
        public TextView driver_messageTextView;
        public TextView driver_stateeTextView;
        public TextView driver_distanceTextView;
        public ImageView driver_photoImageView;
        public ImageView star_01;
        public ImageView star_02;
        public ImageView star_03;
        public ImageView star_04;
        public ImageView star_05;
    }

    class DriverAdapter extends BaseAdapter {
        /**
         * Backs the XListView; drivers is the list object given last through setList, not a copy
         * of it.
         */
        private LayoutInflater inflater;
        private List<Driver> drivers;

        DriverAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            drivers = new ArrayList<Driver>();
        }

        /**
         * Rows report disabled, so the list's item clicks do not fire; the click listener set in
         * getView handles taps.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Keeps the caller's list object, so later in-place changes such as the reversal in
         * handler message 1 show in the rows.
         */
        public void setList(List<Driver> drivers) {
            this.drivers = drivers;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return drivers.size();
        }

        @Override
        public Object getItem(int i) {
            return drivers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row and holder when given one; otherwise it inflates a row and
            // stores a new holder in its tag.
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_near_driver, null);
                holder = new ViewHolder();
                holder.driver_nameTextView = (TextView) view.findViewById(R.id.near_name);
                holder.driver_numberTextView = (TextView) view.findViewById(R.id.near_number);
                holder.driver_messageTextView = (TextView) view.findViewById(R.id.near_driver_message);
                holder.driver_stateeTextView = (TextView) view.findViewById(R.id.near_state);
                holder.driver_photoImageView = (MyImageView) view.findViewById(R.id.near_driver_photo);
                holder.star_01 = (ImageView) view.findViewById(R.id.near_star_01);
                holder.star_02 = (ImageView) view.findViewById(R.id.near_star_02);
                holder.star_03 = (ImageView) view.findViewById(R.id.near_star_03);
                holder.star_04 = (ImageView) view.findViewById(R.id.near_star_04);
                holder.star_05 = (ImageView) view.findViewById(R.id.near_star_05);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                // With an empty list the recycled view is returned unchanged.
                if (drivers.size() != 0) {
                    final Driver driver = drivers.get(i);
                    // Builds the summary line from trip count, driving years and distance as sent
                    // by the server.
                    holder.driver_messageTextView.setText("代驾:" + driver.driverTimes + "次    驾龄:" + driver.driverJialing + "    距离:" + driver.driverDistance);

                    // Status 0 shows "空闲中" in one colour; any other status shows "忙碌中" in another.
                    if (driver.driverStatus == 0) {
                        holder.driver_stateeTextView.setTextColor(getResources().getColor(R.color.dri_state));
                        holder.driver_stateeTextView.setText("空闲中");
                    } else {
                        holder.driver_stateeTextView.setTextColor(getResources().getColor(R.color.eva_text));
                        holder.driver_stateeTextView.setText("忙碌中");
                    }
                    // Recycles the photo a previous bind left in the tag; the tag is not cleared,
                    // so a later bind finds a recycled bitmap and the isRecycled check skips it.
                    headBitmap = (Bitmap) holder.driver_photoImageView.getTag();
                    if (headBitmap != null && !headBitmap.isRecycled()) {
                        headBitmap.recycle();
                        headBitmap = null;
                    }
                    // The default photo shows until the fetch completes, so a recycled row never
                    // shows the previous driver's photo.
                    holder.driver_photoImageView.setImageResource(R.drawable.driver_photo);

                    // "我要专车" shows the car name and photo with an empty number; any other title
                    // shows the driver's name, number in brackets and head photo.
                    if (order_type.equals("我要专车")) {
                        holder.driver_nameTextView.setText(driver.carName);
                        holder.driver_numberTextView.setText("");
                        if (!StringUtils.isBlank(driver.carPhoto)) {
                            imageFetcher.attachImage(driver.carPhoto, holder.driver_photoImageView, null, 0, new ImageFetchListener() {
                                @Override
                                public void onFetchProgressChanged(ImageView view, String url, int maxProgress, int progress) {

                                }

                                @Override
                                public void onFetchFailed(ImageView view, String url, Exception e) {
                                    view.setImageResource(R.drawable.driver_photo);
                                }

                                @Override
                                public void onFetchAdded(ImageView view, String url) {

                                }

                                @Override
                                public void onFetchCompleted(ImageView view, String url, Bitmap bitmap) {
                                    // Crops to a round bitmap with radius 60 and stores it in the
                                    // view's tag, where the next bind of that row finds and
                                    // recycles it.
                                    headBitmap = Utils.getCroppedRoundBitmap(bitmap, 60);
                                    view.setTag(headBitmap);
                                    view.setImageBitmap(headBitmap);
                                }
                            });
                        }
                    } else {
                        holder.driver_nameTextView.setText(driver.driverName);
                        holder.driver_numberTextView.setText("(" + driver.driverUserName + ")");
                        if (!StringUtils.isBlank(driver.driverHead)) {
                            imageFetcher.attachImage(driver.driverHead, holder.driver_photoImageView, null, 0, new ImageFetchListener() {
                                @Override
                                public void onFetchProgressChanged(ImageView view, String url, int maxProgress, int progress) {

                                }

                                @Override
                                public void onFetchFailed(ImageView view, String url, Exception e) {
                                    view.setImageResource(R.drawable.driver_photo);
                                }

                                @Override
                                public void onFetchAdded(ImageView view, String url) {

                                }

                                @Override
                                public void onFetchCompleted(ImageView view, String url, Bitmap bitmap) {
                                    headBitmap = Utils.getCroppedRoundBitmap(bitmap, 60);
                                    view.setTag(headBitmap);
                                    view.setImageBitmap(headBitmap);
                                }
                            });
                        }
                    }

                    ImageView[] starts = new ImageView[]{holder.star_01, holder.star_02, holder.star_03, holder.star_04, holder.star_05
                    };
                    // Every star is reset to dark first, since a recycled row still shows the
                    // previous driver's stars.
                    for (ImageView imageView : starts) {
                        imageView.setImageResource(R.drawable.map_info_dark_star);
                    }
                    // 评分为0时五个星星统一设置
                    Double starLevel = driver.driverStar;
                    // A null rating leaves all five stars dark.
                    if (starLevel != null) {
                        if (starLevel == 0) {
                            holder.star_01.setImageResource(R.drawable.map_info_bright_star);
                            holder.star_02.setImageResource(R.drawable.map_info_bright_star);
                            holder.star_03.setImageResource(R.drawable.map_info_bright_star);
                            holder.star_04.setImageResource(R.drawable.map_info_bright_star);
                            holder.star_05.setImageResource(R.drawable.map_info_bright_star);
                        }
                        // 最近的i个小星星点亮
                        int star = starLevel.intValue();
                        // The integer part lights that many stars; a rating of 4.5 lights four.
                        for (int j = 0; j < star; j++) {
                            starts[j].setImageResource(R.drawable.map_info_bright_star);
                        }
                        // 判断i+0.5个星星是否需要点亮
                        if (starLevel - star >= 0.5) {
                            // A fraction of at least one half marks the next star as half: 4.5
                            // marks the fifth star.
                            starts[star].setImageResource(R.drawable.map_info_ban_star);
                        }
                    }

                    // Tapping a row opens the driver's details when logged in, otherwise login;
                    // the login flag is read at tap time, not at bind time.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences prefs = getMyPreferences();
                            // 获取是否登陆的状态
                            boolean isLogin = prefs.getBoolean("login", false);
                            if (isLogin) { //如果已经登录了  就可以进入代驾详情界面
                                Intent intent = new Intent();
                                intent.setClass(NearDriverFragment.this, TheDriverDetailActivity.class);
                                intent.putExtra("driver", driver);
                                intent.putExtra("order_type", order_type);
                                startActivity(intent);
                            } else { // 没有登录
                                Intent intent = new Intent();
                                intent.setClass(NearDriverFragment.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                }
            } catch (Exception e) {

            }
            return view;
        }
    }
}
