// Stand-in for the Baidu map SDK's BaiduMap (not served by any registry): keeps the map status,
// shows markers, the info window and the my-location point as child views of its MapView, and
// calls the app's listeners synchronously (the loaded callback is posted once).
package com.baidu.mapapi.map;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    private final MapView mapView;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private final List<Marker> markers = new ArrayList<>();
    private InfoWindow infoWindow;
    private View infoWindowView;
    private ImageView myLocationView;
    private MyLocationData myLocationData;
    private boolean myLocationEnabled;
    private boolean loadedPosted;
    private boolean destroyed;

    private OnMarkerClickListener markerClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback loadedCallback;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationView();
    }

    public void setBuildingsEnabled(boolean enabled) {
        // The stand-in map draws no buildings.
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        updateMyLocationView();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The map "loads" once: the first registration posts the call, later ones only swap the callback. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loadedPosted) {
            return;
        }
        loadedPosted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && loadedCallback != null) {
                    loadedCallback.onMapLoaded();
                }
            }
        });
    }

    /**
     * Applies the change at once and fires all three listener calls together, where the SDK
     * animates the change over time.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        MapStatus next = update.applyTo(status, MIN_ZOOM, MAX_ZOOM);
        if (next == null) {
            return;
        }
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(status);
        }
        status = next;
        placeChildren();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(status);
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** Removes markers and the info window; the zoom controls and my-location point stay. */
    public void clear() {
        for (Marker marker : markers) {
            mapView.removeView(marker.view);
        }
        markers.clear();
        hideInfoWindow();
    }

    /** Adds a marker view tagged with its Marker; other option types are not supported. */
    public Overlay addOverlay(OverlayOptions options) {
        if (!(options instanceof MarkerOptions)) {
            return null;
        }
        final Marker marker = new Marker(this, (MarkerOptions) options);
        ImageView view = new ImageView(mapView.getContext());
        if (marker.getIcon() != null) {
            view.setImageBitmap(marker.getIcon().bitmap);
        }
        view.setTag(marker);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        marker.view = view;
        markers.add(marker);
        addChild(view);
        place(view, marker.getPosition(), 0);
        return marker;
    }

    /** Shows the descriptor's source view itself, or an ImageView tagged with the window. */
    public void showInfoWindow(final InfoWindow window) {
        hideInfoWindow();
        if (window == null) {
            return;
        }
        View view;
        if (window.descriptor != null && window.descriptor.view != null) {
            view = window.descriptor.view;
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            ImageView image = new ImageView(mapView.getContext());
            if (window.descriptor != null) {
                image.setImageBitmap(window.descriptor.bitmap);
            }
            image.setTag(window);
            view = image;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window.listener != null) {
                    window.listener.onInfoWindowClick();
                }
            }
        });
        infoWindow = window;
        infoWindowView = view;
        addChild(view);
        place(view, window.position, window.yOffset);
    }

    public void hideInfoWindow() {
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindow = null;
        infoWindowView = null;
    }

    void removeOverlay(Overlay overlay) {
        if (markers.remove(overlay)) {
            mapView.removeView(((Marker) overlay).view);
        }
    }

    void mapClicked() {
        if (mapClickListener != null) {
            // Reports the map centre rather than the tapped point, which is what the SDK passes to
            // onMapClick.
            mapClickListener.onMapClick(status.target);
        }
    }

    void destroy() {
        destroyed = true;
    }

    /** The my-location point is an ImageView tagged with the current MyLocationData. */
    private void updateMyLocationView() {
        boolean show = myLocationEnabled && myLocationData != null;
        if (!show) {
            if (myLocationView != null) {
                mapView.removeView(myLocationView);
                myLocationView = null;
            }
            return;
        }
        if (myLocationView == null) {
            // A plain fixed-size dot that ignores accuracy and direction, where the SDK also draws
            // an accuracy circle and a heading.
            int size = (int) (16 * mapView.getResources().getDisplayMetrics().density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFF3385FF);
            dot.setSize(size, size);
            myLocationView = new ImageView(mapView.getContext());
            myLocationView.setImageDrawable(dot);
            myLocationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLocationClickListener != null) {
                        myLocationClickListener.onMyLocationClick();
                    }
                }
            });
            addChild(myLocationView);
        }
        myLocationView.setTag(myLocationData);
        place(myLocationView, new LatLng(myLocationData.latitude, myLocationData.longitude), 0);
    }

    private void addChild(View view) {
        mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void placeChildren() {
        for (Marker marker : markers) {
            place(marker.view, marker.getPosition(), 0);
        }
        if (infoWindowView != null) {
            place(infoWindowView, infoWindow.position, infoWindow.yOffset);
        }
        if (myLocationView != null) {
            place(myLocationView, new LatLng(myLocationData.latitude, myLocationData.longitude), 0);
        }
    }

    /** Offsets a centred child by its distance from the map centre (256 px per tile). */
    private void place(View view, LatLng position, int yOffset) {
        if (position == null) {
            return;
        }
        // Scales latitude linearly, unlike the SDK's Mercator map, which stretches north-south
        // distances away from the equator.
        double pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
        view.setTranslationX((float) ((position.longitude - status.target.longitude) * pixelsPerDegree));
        view.setTranslationY((float) ((status.target.latitude - position.latitude) * pixelsPerDegree) + yOffset);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
