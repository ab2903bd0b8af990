// Stand-in for the Baidu search SDK's GeoCoder (not served by any registry): answers from the
// place list on the classpath at /stubs/places.json instead of Baidu's servers. Answers are
// posted to the main looper; after destroy() no more answers are delivered.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeoCoder {
    private static final String PLACES_RESOURCE = "/stubs/places.json";
    private static List<Place> places;

    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Answers with the parts of the nearest known place. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        LatLng point = option.location;
        Place nearest = null;
        double best = Double.MAX_VALUE;
        double lngScale = Math.cos(Math.toRadians(point.latitude));
        // Any distance counts, so a point far from every listed place still gets the nearest one's
        // address, unlike the SDK, whose answer describes the point itself.
        for (Place place : places()) {
            double dLat = place.lat - point.latitude;
            double dLng = (place.lng - point.longitude) * lngScale;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        final ReverseGeoCodeResult result;
        if (nearest == null) {
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, point, null, null);
        } else {
            ReverseGeoCodeResult.AddressComponent parts = new ReverseGeoCodeResult.AddressComponent();
            parts.province = nearest.province;
            parts.city = nearest.city;
            parts.district = nearest.district;
            parts.street = nearest.street;
            parts.streetNumber = nearest.number;
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, point, nearest.address(), parts);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    /**
     * Finds the place whose name equals the text, else the first whose name or
     * district+street+number contains it, within the option's city when one is given.
     */
    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option == null) {
            return false;
        }
        String text = option.address == null ? "" : option.address.trim();
        String city = option.city == null ? "" : option.city.trim();
        Place found = text.isEmpty() ? null : find(text, city);
        final GeoCodeResult result = found == null
                ? new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null)
                : new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, new LatLng(found.lat, found.lng), found.address());
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    answer.run();
                }
            }
        });
    }

    private static Place find(String text, String city) {
        for (Place place : places()) {
            if (inCity(place, city) && text.equals(place.name)) {
                return place;
            }
        }
        for (Place place : places()) {
            if (inCity(place, city) && (contains(place.name, text) || place.address().contains(text))) {
                return place;
            }
        }
        return null;
    }

    private static boolean inCity(Place place, String city) {
        return city.isEmpty() || stripCity(city).equals(stripCity(place.city));
    }

    private static String stripCity(String city) {
        String s = city == null ? "" : city.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.contains(text);
    }

    private static synchronized List<Place> places() {
        if (places == null) {
            places = Collections.emptyList();
            InputStream in = GeoCoder.class.getResourceAsStream(PLACES_RESOURCE);
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Place[] loaded = new Gson().fromJson(reader, Place[].class);
                    if (loaded != null) {
                        places = Arrays.asList(loaded);
                    }
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("cannot read " + PLACES_RESOURCE, e);
                }
            }
        }
        return places;
    }

    /** One entry of places.json. */
    private static class Place {
        String name;
        String province;
        String city;
        String district;
        String street;
        String number;
        double lat;
        double lng;

        String address() {
            return part(district) + part(street) + part(number);
        }

        private static String part(String s) {
            return s == null ? "" : s;
        }
    }
}
