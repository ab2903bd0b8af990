// Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry): a change to the
// map status, made by MapStatusUpdateFactory and applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final boolean fitBounds;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, boolean fitBounds, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.fitBounds = fitBounds;
        this.bounds = bounds;
    }

    /** The status after this update, or null when it changes nothing (a null bounds). */
    MapStatus applyTo(MapStatus current, float minZoom, float maxZoom) {
        LatLng newTarget = current.target;
        float newZoom = current.zoom;
        if (fitBounds) {
            if (bounds == null) {
                return null;
            }
            newTarget = bounds.getCenter();
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            // Ignores the view's size, which the SDK uses to fit the bounds.
            newZoom = span <= 0 ? maxZoom : (float) Math.floor(Math.log(360 / span) / Math.log(2));
        }
        if (target != null) {
            newTarget = target;
        }
        if (!Float.isNaN(zoom)) {
            newZoom = zoom;
        }
        newZoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        return new MapStatus(newTarget, newZoom);
    }
}
