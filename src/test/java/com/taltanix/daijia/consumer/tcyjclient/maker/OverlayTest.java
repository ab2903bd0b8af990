/*
 * Tests the map overlay helpers. DriverOverlay and ServiceOverlay each turn a list of people into
 * markers on a Baidu map, and DriverOverlay also provides static geometry for a bounding box, a
 * search square and a distance. Markers are found by scanning the MapView's child views for Marker
 * tags, so the tests rely on each marker being backed by a tagged child view.
 */
package com.taltanix.daijia.consumer.tcyjclient.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.data.ServicePersonnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Position, status and star vary from case to case; the name and user name are fixed filler.
     */
    private static Driver driver(double lat, double lng, int status, double star) {
        Driver driver = new Driver();
        driver.driverLat = lat;
        driver.driverLng = lng;
        driver.driverStatus = status;
        driver.driverStar = star;
        driver.driverName = "王建国";
        driver.driverUserName = "HZ0001";
        return driver;
    }

    private static List<Marker> markers(MapView mapView) {
        List<Marker> markers = new ArrayList<Marker>();
        // The result follows child order, which the assertions below treat as the order the
        // markers were added in.
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            if (tag instanceof Marker) {
                markers.add((Marker) tag);
            }
        }
        return markers;
    }

    @Test
    public void overlaysAddOneMarkerPerPersonAtItsPositionAndOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        DriverOverlay drivers = new DriverOverlay(activity, mapView.getMap(), "我要代驾");
        // Volley threads are counted before a second overlay is built; the same count afterwards
        // shows that another overlay starts no new request threads.
        long threads = AppTestSupport.volleyThreads();
        new DriverOverlay(activity, new MapView(activity).getMap(), "我要代驾");
        assertEquals(threads, AppTestSupport.volleyThreads());
        // The status-0 driver is expected to get z-index 0 and come first, and the status-1 driver
        // at 30.28 north to get z-index 1 and come second.
        drivers.setDrivers(Arrays.asList(driver(30.27, 120.15, 0, 3.5), driver(30.28, 120.16, 1, 0)));
        drivers.addToMap();
        List<Marker> markers = markers(mapView);
        assertEquals(2, markers.size());
        assertEquals(0, markers.get(0).getZIndex());
        assertEquals(30.28, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(1, markers.get(1).getZIndex());

        MapView carMap = new MapView(activity);
        ServiceOverlay people = new ServiceOverlay(activity, carMap.getMap());
        ServicePersonnel person = new ServicePersonnel();
        person.latitude = 30.26;
        person.longitude = 120.14;
        person.star = 4;
        person.name = "李志强";
        person.workNo = "HZ0002";
        people.setDrivers(Collections.singletonList(person));
        people.addToMap();
        // ServicePersonnel carries latitude and longitude fields instead of driverLat and
        // driverLng; this checks that its longitude reaches the marker.
        assertEquals(120.14, markers(carMap).get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void boundsAreCentredOnThePointAndReachTheFarthestDriver() {
        // Centre 30,120. Latitude offsets are 0.05 south and 0.1 north, so the half-span is 0.1
        // and the box runs 29.9 to 30.1. Longitude offsets are 0.1 west and 0.2 east, so the
        // half-span is 0.2 and the box runs 119.8 to 120.2. The box is symmetric about the point,
        // sized by the largest offset on each axis.
        LatLngBounds bounds = DriverOverlay.getBounds(Arrays.asList(driver(29.95, 119.9, 0, 0), driver(30.1, 120.2, 0, 0)),
                new LatLng(30, 120));
        assertEquals(30.1, bounds.northeast.latitude, 1e-9);
        assertEquals(120.2, bounds.northeast.longitude, 1e-9);
        assertEquals(29.9, bounds.southwest.latitude, 1e-9);
        assertEquals(119.8, bounds.southwest.longitude, 1e-9);
        // An empty driver list gives null instead of a box.
        assertNull(DriverOverlay.getBounds(new ArrayList<Driver>(), new LatLng(30, 120)));
    }

    @Test
    public void aroundAndDistanceFollowTheEarthsDegrees() {
        // Index 0 and 2 are the low and high latitude, and index 1 and 3 are the longitude bounds.
        // One degree is taken as 24901 × 1609 / 360 ≈ 111293.6 m, so 1000 m is about 0.008985°.
        double[] area = DriverOverlay.getAround(30, 120, 1000);
        assertEquals(30 - 1000 / (24901 * 1609 / 360.0), area[0], 1e-9);
        assertEquals(30 + 1000 / (24901 * 1609 / 360.0), area[2], 1e-9);
        // a degree of longitude at 30° is cos(30°) of a degree of latitude
        assertEquals((area[3] - area[1]) * Math.cos(Math.toRadians(30)), area[2] - area[0], 1e-6);
        // One degree along a meridian comes out as 111319.4908 m, which matches a radius of
        // 6378137 m × π / 180.
        assertEquals(111319.4908, DriverOverlay.getDistance(120, 30, 120, 31), 1e-4);
    }
}
