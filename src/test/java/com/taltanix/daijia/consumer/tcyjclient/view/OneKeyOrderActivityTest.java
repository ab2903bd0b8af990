/*
 * Covers one-key ordering from the near screen. locatedNearScreen opens the 专车 screen at HERE and
 * waits for its address. Tapping yijiandaijia then starts OneKeyOrderActivity, and that screen is
 * built from the captured intent. Submitting posts an order for the stored phone and point. On
 * success the screen starts WaitAcceptOrderActivity and finishes, and the order appears in
 * CurrentOrderActivity's list. The second test walks through the refusals in turn: no login, no
 * stored order point, and a phone the backend rejects.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.OneKeyOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.WaitAcceptOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.NearDriverFragment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OneKeyOrderActivityTest extends AppTestSupport {

    private static NearDriverFragment locatedNearScreen() throws Exception {
        // Locating writes orderLat/orderLng, the point the order later carries.
        System.setProperty("daijia.location", HERE);
        final NearDriverFragment near = Robolectric.buildActivity(NearDriverFragment.class,
                new Intent(context(), NearDriverFragment.class).putExtra("title", "我要专车")).setup().get();
        // Only the address is awaited, because ordering does not depend on the markers.
        waitFor(() -> text(near, R.id.near_map_address).equals("当前位置：下城区延安路1号"));
        return near;
    }

    @Test
    public void oneKeyOrderPostsAnOpenOrderAndWaitsForADriver() throws Exception {
        loggedIn();
        NearDriverFragment near = locatedNearScreen();
        near.findViewById(R.id.yijiandaijia).performClick();
        Intent intent = waitForStarted(near);
        assertEquals(OneKeyOrderActivity.class.getName(), intent.getComponent().getClassName());

        OneKeyOrderActivity oneKey = Robolectric.buildActivity(OneKeyOrderActivity.class, intent).setup().get();
        // The form shows the located address and the logged-in phone as soon as it is set up.
        assertEquals("下城区延安路1号", text(oneKey, R.id.current_position));
        assertEquals(PHONE, text(oneKey, R.id.one_key_phone_number));
        oneKey.findViewById(R.id.onekey_order).performClick();
        assertEquals(WaitAcceptOrderActivity.class.getName(), waitForStarted(oneKey).getComponent().getClassName());
        // The form finishes once the waiting screen starts, so going back does not return to it.
        assertTrue(oneKey.isFinishing());

        // The member's open orders now hold it: a 专车 order with no driver, at the located point.
        CurrentOrderActivity current = Robolectric.buildActivity(CurrentOrderActivity.class).setup().get();
        final ListView list = (ListView) current.findViewById(R.id.current_order_list);
        // Orders arrive asynchronously, so the list is polled with the looper's clock moving.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return list.getChildCount() == 1;
        });
        List<String> row = texts(list.getChildAt(0));
        // A 专车 order number starts with ZC, and the client point is printed to six decimals from
        // the stored 30.2741/120.1551.
        assertTrue(row.toString(), row.get(0).startsWith("订单号： ZC"));
        assertTrue(row.toString(), row.contains("等待接单"));
        assertTrue(row.toString(), row.contains("客户位置(30.274100,120.155100)"));
    }

    @Test
    public void orderingNeedsALoginAStoredPointAndAKnownMember() throws Exception {
        NearDriverFragment near = locatedNearScreen();
        near.findViewById(R.id.yijiandaijia).performClick();
        // Without a login the tap opens LoginActivity instead of the order form.
        assertEquals(LoginActivity.class.getName(), waitForStarted(near).getComponent().getClassName());

        // A member whose stored point is missing is told so.
        loggedIn();
        // commit writes synchronously, so the point is already gone when the form is built.
        context().getSharedPreferences("em", Context.MODE_PRIVATE).edit().remove("orderLat").remove("orderLng").commit();
        // Built with only order_type, this form sees the point only through the preferences.
        Intent intent = new Intent(context(), OneKeyOrderActivity.class).putExtra("order_type", "我要代驾");
        OneKeyOrderActivity oneKey = Robolectric.buildActivity(OneKeyOrderActivity.class, intent).setup().get();
        oneKey.findViewById(R.id.onekey_order).performClick();
        waitForToast("未获得位置信息");

        // A phone the backend does not know is refused with its message; the screen stays.
        context().getSharedPreferences("em", Context.MODE_PRIVATE).edit().putString("phone", "13900000009")
                .putFloat("orderLat", 30.2741f).putFloat("orderLng", 120.1551f).commit();
        // The same form is tapped again after the point is restored, so only the unknown phone can
        // cause this refusal.
        oneKey.findViewById(R.id.onekey_order).performClick();
        waitForToast("用户不存在");
        assertFalse(oneKey.isFinishing());
        // getNextStartedActivity returns null when nothing was started, which covers both refusals
        // on this form.
        assertNull(shadowOf(oneKey).getNextStartedActivity());
    }
}
