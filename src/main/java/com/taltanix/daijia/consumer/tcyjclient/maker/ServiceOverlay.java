/*
 * Turns a list of service personnel into Baidu map markers: each person's layout is inflated,
 * given a free or busy background, stars, name, work number and head photo, and then drawn into a
 * bitmap icon. setDrivers stores the list, which getOverlayOptions turns into marker options when
 * the OverlayManager base asks for them; zoomToSpan only defers to the base. Head photos are
 * loaded through a Volley ImageLoader. getBounds returns a box centred on a given point that holds
 * every person.
 */
package com.taltanix.daijia.consumer.tcyjclient.maker;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.taltanix.daijia.consumer.tcyjclient.data.ServicePersonnel;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.taltanix.daijia.consumer.tcyjclient.utils.BitmapCache;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceOverlay extends OverlayManager {
    /**
     * Read by getOverlayOptions; while it is null no markers are produced.
     */
    private List<ServicePersonnel> servicePersonnels;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Holds the view most recently built by createView; each call replaces it.
     */
    private View view;
    private static RequestQueue requestQueue;
    /**
     * 为BaiduMap 设置一个覆盖物管理器
     *
     * @param baiduMap 地图 BaiduMap 对象
     */
    public ServiceOverlay(Context context, BaiduMap baiduMap) {
        super(baiduMap);
        inflater = LayoutInflater.from(context);
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // All overlay instances share one request queue; each has its own bitmap cache.
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
    }

    public void setDrivers(List<ServicePersonnel> servicePersonnels) {
        this.servicePersonnels = servicePersonnels;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning true consumes every marker click.
        return true;
    }

    @Override
    public List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> ops = new ArrayList<OverlayOptions>();
        if (servicePersonnels !=null) {
            int size = servicePersonnels.size();
            for (int i = 0; i < size; i++) {
                ServicePersonnel servicePersonnel = servicePersonnels.get(i);
                // Each person's view is snapshotted before the next is built, because createView
                // overwrites the shared view field.
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(createView(servicePersonnel)));
                OverlayOptions op = new MarkerOptions()
                        .position(new LatLng(servicePersonnel.latitude,servicePersonnel.longitude))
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
        // Clears any earlier snapshot, then measures with UNSPECIFIED specs and lays the detached
        // view out by hand so it has a size before it is drawn into the cache.
        view.destroyDrawingCache();
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        return view.getDrawingCache(true);
    }
    private View createView(ServicePersonnel servicePersonnel) {

        try {
            // Every status uses the same layout, and status only picks the background: 0 gets the
            // free background, any other value the busy one.
            view = inflater.inflate(R.layout.map_overlay, null);
            RelativeLayout realtiveLayout = (RelativeLayout) view.findViewById(R.id.near_map_maker);
            if(servicePersonnel.status == 0){
                realtiveLayout.setBackgroundResource(R.drawable.map__free_maker_bg);
            }else{
                realtiveLayout.setBackgroundResource(R.drawable.map__busy_maker_bg);
            }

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
            double starLevel = servicePersonnel.star;
            // A rating of exactly 0.0 lights all five stars.
            if (starLevel == 0.0) {
                start01.setImageResource(R.drawable.map_info_bright_star);
                start02.setImageResource(R.drawable.map_info_bright_star);
                start03.setImageResource(R.drawable.map_info_bright_star);
                start04.setImageResource(R.drawable.map_info_bright_star);
                start05.setImageResource(R.drawable.map_info_bright_star);
            }
            // Whole stars light from the left, and a fraction of at least 0.5 adds a half star: a
            // rating of 2.5 lights two stars and a half star in the third slot.
            int star = (int) starLevel;
            for (int i = 0; i < star; i++) {
                starts[i].setImageResource(R.drawable.map_info_bright_star);
            }
            if (starLevel - star >= 0.5) {
                starts[star].setImageResource(R.drawable.map_info_ban_star);
            }
            TextView workIdTextView = (TextView) view.findViewById(R.id.map_drive_workid);
            TextView nameTextView = (TextView) view.findViewById(R.id.map_drive_name);
            nameTextView.setText(servicePersonnel.name);
            workIdTextView.setText(servicePersonnel.workNo);
            // This is the map_driver_photo view, not the map_driver_photo_m view that the driver
            // overlay fills.
            final ImageView map_driver_photo = (ImageView) view.findViewById(R.id.map_driver_photo);
            // Skipped for a blank path or the literal text "null", which keeps the layout's
            // default photo.
            if(!StringUtils.isBlank(servicePersonnel.headImage)&&!servicePersonnel.headImage.equals("null")) {
                // Volley answers at once with the cached bitmap, or with null when nothing is
                // cached, and answers again after a download; only the first answer is drawn into
                // the marker snapshot.
                imageLoader.get(servicePersonnel.headImage, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        // Unlike the driver overlay, no message is posted here, so loading a photo
                        // changes no flag.
                        if (bitmap != null) {
                            bitmap = Utils.getCroppedRoundBitmap(bitmap, 40);
                            map_driver_photo.setImageBitmap(bitmap);
                        }else {
                            map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                        }
                    }
                });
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
     * half-size on each axis is the farthest person's offset: offsets up to 0.1° latitude and 0.2°
     * longitude give ±0.1 and ±0.2 around the centre.
     */
    public static LatLngBounds getBounds(List<ServicePersonnel> servicePersonnels, LatLng center) {
        LatLngBounds bounds=null;
        if(servicePersonnels!=null&&servicePersonnels.size()>0){
            ServicePersonnel first = servicePersonnels.get(0);
            double maxLat = first.latitude;
            double minLat = first.latitude;
            double maxLng = first.longitude;
            double minLng = first.longitude;
            for(ServicePersonnel servicePersonnel : servicePersonnels) {
                if (servicePersonnel.latitude > maxLat) {
                    maxLat = servicePersonnel.latitude;
                }
                if (servicePersonnel.latitude < minLat) {
                    minLat = servicePersonnel.latitude;
                }
                if (servicePersonnel.longitude > maxLng) {
                    maxLng = servicePersonnel.longitude;
                }
                if (servicePersonnel.longitude < minLng) {
                    minLng = servicePersonnel.longitude;
                }
            }
            // Taking the larger offset on each side keeps the centre in the middle of the box even
            // when every person lies on one side.
            double maxDiffLat= Math.max(Math.abs(maxLat - center.latitude), Math.abs(minLat - center.latitude));
            double maxDiffLng = Math.max(Math.abs(maxLng - center.longitude), Math.abs(minLng - center.longitude));
            // The top-left corner has the larger latitude and smaller longitude; including both
            // opposite corners gives the builder the whole box.
            LatLng leftTopLatLng = new LatLng(center.latitude+maxDiffLat,center.longitude-maxDiffLng);
            LatLng rightBottomLatLng = new LatLng(center.latitude-maxDiffLat,center.longitude+maxDiffLng);
            bounds  = new LatLngBounds.Builder()
                    .include(leftTopLatLng).include(rightBottomLatLng).build();
        }
        return bounds;
    }
}
