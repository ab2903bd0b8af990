/*
 * Follows the manual-address path from the near-driver screen. It waits for the located map's
 * markers, taps the my-location point and then the child showing the address, and expects
 * ManuallyLocateActivity to be started for a result. That activity is built from the captured
 * intent and given an address. It must finish with RESULT_OK and lat, lng and address extras,
 * which are handed back through receiveResult. The near screen must then show the new address,
 * store it as orderLat/orderLng and keep only the markers near it. The second test checks that
 * blank and unknown addresses leave the activity open and cancelled.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ManuallyLocateActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.NearDriverFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManuallyLocateActivityTest extends AppTestSupport {

    /**
     * A child counts as a marker only when its tag holds a Marker, so untagged map children are
     * never counted.
     */
    private static int markers(MapView map) {
        int markers = 0;
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers++;
            }
        }
        return markers;
    }

    private static void search(ManuallyLocateActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.et_search_key)).setText(address);
        activity.findViewById(R.id.location_search).performClick();
    }

    @Test
    public void aTypedAddressIsReturnedAndTheNearScreenQueriesThere() throws Exception {
        // The property is set before the activity is built, so the screen locates at HERE and its
        // address line shows the known address.
        System.setProperty("daijia.location", HERE);
        final NearDriverFragment near = Robolectric.buildActivity(NearDriverFragment.class,
                new Intent(context(), NearDriverFragment.class).putExtra("title", "我要代驾")).setup().get();
        final MapView map = (MapView) near.findViewById(R.id.driver_map_view);
        // Markers come as Volley answers the photos, batched on a delay: let the clock run.
        waitFor(() -> {
            // Idling 100 ms on each poll moves Robolectric's clock forward so delayed posts run;
            // without it the batched markers would never arrive and waitFor would give up.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return markers(map) == 11;
        });

        // The my-location point offers the address; its window opens the manual search.
        for (int i = 0; i < map.getChildCount(); i++) {
            // Every child tagged with MyLocationData is clicked, because the loop does not stop at
            // the first match.
            if (map.getChildAt(i).getTag() instanceof MyLocationData) {
                map.getChildAt(i).performClick();
            }
        }
        assertTrue(texts(map).contains("下城区延安路1号"));
        View window = null;
        // The last child whose texts hold the address wins; if none matches, window stays null and
        // the click below throws.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (texts(map.getChildAt(i)).contains("下城区延安路1号")) {
                window = map.getChildAt(i);
            }
        }
        window.performClick();
        // getNextStartedActivityForResult takes the intent off the queue, so it is read once and
        // reused both to build the manual screen and to route its result back.
        ShadowActivity.IntentForResult search = shadowOf(near).getNextStartedActivityForResult();
        assertEquals(ManuallyLocateActivity.class.getName(), search.intent.getComponent().getClassName());

        ManuallyLocateActivity manual = Robolectric.buildActivity(ManuallyLocateActivity.class, search.intent).setup().get();
        search(manual, "杭州东站");
        waitFor(manual::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        Intent result = shadowOf(manual).getResultIntent();
        // With a tolerance of 1e-9 the extras must carry the found point as a double, essentially
        // exactly.
        assertEquals(30.2961, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(120.2185, result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals("杭州东站", result.getStringExtra("address"));

        // Back on the near screen: the address line, the stored point and the drivers near it (7 and 11).
        shadowOf(near).receiveResult(search.intent, shadowOf(manual).getResultCode(), result);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Both conditions must hold at once: the address line can change before the old eleven
            // markers are replaced by the two near the new point.
            return text(near, R.id.near_map_address).equals("当前位置：杭州东站") && markers(map) == 2;
        });
        // Preferences keep floats, so the expected values are float literals compared with zero
        // tolerance.
        assertEquals(30.2961f, context().getSharedPreferences("em", Context.MODE_PRIVATE).getFloat("orderLat", 0), 0);
        assertEquals(120.2185f, context().getSharedPreferences("em", Context.MODE_PRIVATE).getFloat("orderLng", 0), 0);
    }

    @Test
    public void anEmptyOrUnknownAddressGetsAMessageAndNoResult() throws Exception {
        ManuallyLocateActivity manual = Robolectric.buildActivity(ManuallyLocateActivity.class).setup().get();
        search(manual, "  ");
        // A whitespace-only entry gets the same answer as an empty one, and at once, so the latest
        // toast is read without waiting.
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        search(manual, "火星基地");
        // An unknown address is answered asynchronously, hence the wait before checking that the
        // screen stays.
        waitForToast("未找到该地址");
        assertFalse(manual.isFinishing());
        // RESULT_CANCELED is what an activity reports when no result was set, so neither failed
        // search set RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manual).getResultCode());
    }
}
