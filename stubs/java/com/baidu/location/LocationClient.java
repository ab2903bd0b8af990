// Stand-in for the Baidu location SDK's LocationClient (not served by any registry): each start()
// posts one fix to the main looper, taken from the system property daijia.location ("lat,lng",
// read at start time) as a GPS fix; without a usable value it posts a TypeCriteriaException
// failure. stop(), or a newer start(), cancels a fix not yet delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String LOCATION_PROPERTY = "daijia.location";

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;
    private int startCount;

    /**
     * The Context is ignored here; the Baidu SDK uses it to reach location services.
     */
    public LocationClient(Context context) {
    }

    /**
     * Only stored in this stub; its settings, such as scan interval or coordinate type, take no
     * effect, unlike in the Baidu SDK.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        final int thisStart = ++startCount;
        final BDLocation location = readLocation(System.getProperty(LOCATION_PROPERTY));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started || thisStart != startCount) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    private static BDLocation readLocation(String value) {
        BDLocation failure = new BDLocation(BDLocation.TypeCriteriaException, 0, 0);
        if (value == null) {
            return failure;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return failure;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
                return failure;
            }
            return new BDLocation(BDLocation.TypeGpsLocation, lat, lng);
        } catch (NumberFormatException e) {
            return failure;
        }
    }
}
