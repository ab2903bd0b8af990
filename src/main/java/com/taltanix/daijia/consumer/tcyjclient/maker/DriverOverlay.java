/*
 * Turns a list of drivers into Baidu map markers by inflating a layout per driver, filling in
 * stars, name and photo, and drawing the layout into a bitmap icon. A caller stores the list with
 * setDrivers, and the OverlayManager base then asks getOverlayOptions for the marker options;
 * zoomToSpan only defers to the base. Photos come through a Volley ImageLoader whose successful
 * responses post to handler, which sets the public isDownload flag. Static helpers build a box
 * around a centre that holds every driver, a box of a given radius around a point, and the
 * great-circle distance between two points.
 */
package com.taltanix.daijia.consumer.tcyjclient.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.utils.BitmapCache;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.litesuits.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class DriverOverlay extends OverlayManager {
    /**
     * Read by getOverlayOptions; while it is null no markers are produced.
     */
    private List<Driver> drivers;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Holds the view most recently built by createView; each call replaces it.
     */
    private View view;
    /**
     * Starts false and changes only through handler: message 1 sets it true, message 0 sets it
     * false.
     */
    public boolean isDownload = false;
    private Driver driver;
    /**
     * Decides in createView whether a free driver's marker shows the driver's name and head photo
     * or the car's name and photo.
     */
    private String order_type;
    private static RequestQueue requestQueue;

    /**
     * Bound to the looper of the thread that constructs the overlay, so the image listeners'
     * messages are handled there; any other what value is ignored, and returning false lets the
     * message pass on to the Handler itself.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    isDownload = false;
                    break;
                case 1:
                    isDownload = true;
                    break;
            }
            return false;
        }
    });

    /**
     * 为BaiduMap 设置一个覆盖物管理器
     *
     * @param baiduMap 地图 BaiduMap 对象
     */
    public DriverOverlay(Context context, BaiduMap baiduMap, String order_type) {
        super(baiduMap);
        this.order_type = order_type;
        inflater = LayoutInflater.from(context);
        // All overlays share one request queue, started with the first, but each gets its own
        // bitmap cache, so cached photos are not shared between instances.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
    }

    public void setDrivers(List<Driver> drivers) {
        this.drivers = drivers;
    }


    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /**
     * Returning true consumes every marker click, so no further click handling follows.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        return true;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> ops = new ArrayList<OverlayOptions>();
        if (drivers != null) {
            int size = drivers.size();
            for (int i = 0; i < size; i++) {
                Driver driver = drivers.get(i);
                // Each driver's view is built and drawn to a bitmap before the loop moves on,
                // because createView overwrites the shared view field.
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(createView(driver)));
                OverlayOptions op = new MarkerOptions()
                        .position(new LatLng(driver.driverLat,driver.driverLng))
                        .icon(bitmap)
                        .zIndex(i);
                ops.add(op);
            }
        }

        return ops;
    }

    /**
     * 获得View上View的展示图片
     */
    public static Bitmap getBitmapFromView(View view) {
        // Dropping the old cache first keeps a previous snapshot from being returned.
        view.destroyDrawingCache();
        // The view is not attached to a window, so it is measured with UNSPECIFIED specs to get
        // its wrap size and laid out by hand; without the layout pass it would have zero size and
        // nothing to draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache(true);
    }

    private View createView(Driver driver) {

        try {

            // A driverStatus of 0 gets the detailed free-driver marker; any other status gets the
            // busy layout with no stars, name or photo.
            if (driver.driverStatus == 0) {
                view = inflater.inflate(R.layout.map_overlay, null);
                RelativeLayout realtiveLayout = (RelativeLayout) view.findViewById(R.id.near_map_maker);
                realtiveLayout.setBackgroundResource(R.drawable.overlay_free);
                Log.d("realtiveLayout.getWidth()", view.getWidth() + "----" + view.getHeight());

                ImageView start01 = (ImageView) view.findViewById(R.id.map_overlay_start01);
                ImageView start02 = (ImageView) view.findViewById(R.id.map_overlay_start02);
                ImageView start03 = (ImageView) view.findViewById(R.id.map_overlay_start03);
                ImageView start04 = (ImageView) view.findViewById(R.id.map_overlay_start04);
                ImageView start05 = (ImageView) view.findViewById(R.id.map_overlay_start05);
                ImageView[] starts = new ImageView[5];
                starts[0] = start01;
                starts[1] = start02;
                starts[2] = start03;
                starts[3] = start04;
                starts[4] = start05;
                double starLevel = driver.driverStar;
                // A rating of exactly 0.0 lights all five stars.
                if (starLevel == 0.0) {
                    start01.setImageResource(R.drawable.map_info_bright_star);
                    start02.setImageResource(R.drawable.map_info_bright_star);
                    start03.setImageResource(R.drawable.map_info_bright_star);
                    start04.setImageResource(R.drawable.map_info_bright_star);
                    start05.setImageResource(R.drawable.map_info_bright_star);

                }
                // Whole stars light from the left, and a fraction of at least 0.5 adds a half star
                // after them: 3.7 lights three stars and a half star in the fourth slot, while 4.2
                // lights four.
                int star = (int) starLevel;
                for (int i = 0; i < star; i++) {
                    starts[i].setImageResource(R.drawable.map_info_bright_star);
                }
                if (starLevel - star >= 0.5) {
                    starts[star].setImageResource(R.drawable.map_info_ban_star);
                }

                TextView workIdTextView = (TextView) view.findViewById(R.id.map_drive_workid);
                TextView nameTextView = (TextView) view.findViewById(R.id.map_drive_name);
                final ImageView map_driver_photo = (ImageView) view.findViewById(R.id.map_driver_photo_m);
                // For this order type the marker shows the driver's name, user name and head
                // photo; any other type shows the car name and car photo.
                if (order_type.equals("我要代驾")) {
                    nameTextView.setText(driver.driverName);
                    workIdTextView.setVisibility(View.VISIBLE);
                    workIdTextView.setText(driver.driverUserName + "");
                    // Skipped for a blank path or the literal text "null", which leaves the
                    // layout's default photo in place.
                    if (!StringUtils.isBlank(driver.driverHead) && !driver.driverHead.equals("null")) {
                        // Volley answers at once through onResponse, with the cached bitmap if
                        // there is one and otherwise with a null bitmap, and answers again when a
                        // download ends. Only that first answer is in the view when
                        // getOverlayOptions snapshots it.
                        imageLoader.get(driver.driverHead, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response,
                                                   boolean isImmediate) {
                                Bitmap bitmap = response.getBitmap();
                                // Both a loaded photo and the default fallback post message 1, so
                                // isDownload becomes true either way; the error path posts
                                // nothing.
                                if (bitmap != null) {
                                    bitmap = Utils.getCroppedRoundBitmap(bitmap, 40);
                                    map_driver_photo.setImageBitmap(bitmap);
                                    handler.sendEmptyMessage(1);
                                }else {
                                    map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        });
                    }
                } else {
                    nameTextView.setText(driver.carName);
                    // The text is cleared, but the visibility is left as the layout sets it, since
                    // only the other branch changes it.
                    workIdTextView.setText("");
                    if (!StringUtils.isBlank(driver.carPhoto) && !driver.carPhoto.equals("null")) {
                        imageLoader.get(driver.carPhoto, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response,
                                                   boolean isImmediate) {
                                Bitmap bitmap = response.getBitmap();
                                if (bitmap != null) {
                                    bitmap = Utils.getCroppedRoundBitmap(bitmap, 40);
                                    map_driver_photo.setImageBitmap(bitmap);
                                    handler.sendEmptyMessage(1);
                                }else {
                                    map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        });
                    }
                }
            } else {
                view = inflater.inflate(R.layout.map_overlay_busy, null);
            }
        } catch (Exception e) {
            view = inflater.inflate(R.layout.map_overlay, null);
        }
        return view;
    }


    public void zoomToSpan() {
        super.zoomToSpan();
    }

    /**
     * Returns null for a null or empty list. Otherwise the box is centred on center, and its
     * half-size on each axis is the farthest driver offset. Example: centre (30, 120) with drivers
     * at lat 29.95–30.1 and lng 119.9–120.2 gives lat 29.9–30.1 and lng 119.8–120.2.
     */
    public static LatLngBounds getBounds(List<Driver> drivers, LatLng center) {
        LatLngBounds bounds = null;
        if (drivers != null && drivers.size() > 0) {
            Driver first = drivers.get(0);
            double maxLat = first.driverLat;
            double minLat = first.driverLat;
            double maxLng = first.driverLng;
            double minLng = first.driverLng;
            for (Driver driver : drivers) {
                if (driver.driverLat > maxLat) {
                    maxLat = driver.driverLat;
                }
                if (driver.driverLat < minLat) {
                    minLat = driver.driverLat;
                }
                if (driver.driverLng > maxLng) {
                    maxLng = driver.driverLng;
                }
                if (driver.driverLng < minLng) {
                    minLng = driver.driverLng;
                }
            }
            // Taking the larger offset on each side keeps the centre in the middle of the box even
            // when every driver lies to one side.
            double maxDiffLat = Math.max(Math.abs(maxLat - center.latitude), Math.abs(minLat - center.latitude));
            double maxDiffLng = Math.max(Math.abs(maxLng - center.longitude), Math.abs(minLng - center.longitude));
            // The top-left corner has the larger latitude and the smaller longitude; including
            // both opposite corners gives the builder the full box.
            LatLng leftTopLatLng = new LatLng(center.latitude + maxDiffLat, center.longitude - maxDiffLng);
            LatLng rightBottomLatLng = new LatLng(center.latitude - maxDiffLat, center.longitude + maxDiffLng);
            bounds = new LatLngBounds.Builder()
                    .include(leftTopLatLng).include(rightBottomLatLng).build();

        }
        return bounds;
    }


    /**
     * 根据一个点的经纬度以及半径 来进行一个区域判断
     *
     * @param lat    纬度
     * @param lon    经度
     * @param radius 半径      单位 米
     */
    public static double[] getAround(double lat, double lon, double radius) {
        // Returns {minLat, minLng, maxLat, maxLng} of a box reaching radius metres from the point
        // on each side.
        Double latitude = lat; //纬度
        Double longitude = lon;  //经度
        // 24901 × 1609 is the Earth's circumference in miles times metres per mile, so degree is
        // about 111,294 metres per degree of latitude. The int product of 40,065,709 fits within
        // int range.
        Double degree = (24901 * 1609) / 360.0;//每度
        Double dpmLat = 1 / degree;
        // For a radius of 1000 the latitude offset is 1000 / 111,294 ≈ 0.00899°.
        Double radiusLat = dpmLat * radius;
        Double minLat = latitude - radiusLat;
        Double maxLat = latitude + radiusLat;
        // A degree of longitude shrinks with cos(latitude): at 30° it is about 96,383 m, so 1000 m
        // gives ≈ 0.01038°. As the latitude nears ±90° the cosine nears 0 and the offset grows
        // without limit.
        Double mpdLng = degree * Math.cos(latitude * (PI / 180));
        Double dpmLng = 1 / mpdLng;
        Double radiusLng = dpmLng * radius;
        Double minLng = longitude - radiusLng;
        Double maxLng = longitude + radiusLng;
        return new double[]{minLat, minLng, maxLat, maxLng};
    }

    /**
     * Rounded pi used only by getAround; getDistance uses RAD, which is built from Math.PI.
     */
    private final static double PI = 3.14159265;
    /**
     * Radius in metres, so getDistance returns metres.
     */
    private final static double EARTH_RADIUS = 6378137.0;
    private final static double RAD = Math.PI / 180.0;

    /**
     * Each point is given longitude first, then latitude, in degrees; the haversine formula gives
     * the central angle, which is then scaled by EARTH_RADIUS.
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = lat1 * RAD;
        double radLat2 = lat2 * RAD;
        double a = radLat1 - radLat2;
        double b = (lng1 - lng2) * RAD;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places, so 1234.567891 m becomes 1234.5679.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }



}
