/*
 * Checks the current-orders screen against the local order table. With the backend up, the
 * server's open orders replace whatever the table held and are listed. With the backend stopped,
 * the stored rows are listed instead. The helpers seed the table through CurrentOrderEntityManager
 * and read back the list's texts.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.CurrentOrder;
import com.taltanix.daijia.consumer.tcyjclient.db.CurrentOrderEntityManager;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CurrentOrderActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrderActivityTest extends AppTestSupport {

    /**
     * Seeds one local row; orderID is fixed at 1 because only the number is checked.
     */
    private static void stored(String orderNumber) {
        CurrentOrder order = new CurrentOrder();
        order.orderID = 1;
        order.orderNumber = orderNumber;
        order.orderStatus = "等待接单";
        new CurrentOrderEntityManager(context()).create(order);
    }

    private static List<String> shown(CurrentOrderActivity activity) {
        return texts(activity.findViewById(R.id.current_order_list));
    }

    /** Posts a one-key order (no driver) for the member as the app does; returns its number. */
    private static String orderWithoutDriver() throws Exception {
        // The order is posted with only the phone and coordinates, so no driver is attached; the
        // reply's data.orderNumber identifies it in the list.
        return post("customerOrder", "phone", PHONE, "longitude", "120.1551", "latitude", "30.2741")
                .getJSONObject("data").getString("orderNumber");
    }

    @Test
    public void theOpenOrdersReplaceTheStoredOnesAndAreListed() throws Exception {
        loggedIn();
        stored("STALE0001");
        String number = orderWithoutDriver();
        final CurrentOrderActivity activity = Robolectric.buildActivity(CurrentOrderActivity.class).setup().get();
        // The row text is the label, a full-width colon and a space, then the number.
        waitFor(() -> shown(activity).contains("订单号： " + number));
        assertTrue(shown(activity).contains("等待接单"));
        // A single row shows the seeded stale order is not listed next to the new one.
        assertEquals(1, ((ListView) activity.findViewById(R.id.current_order_list)).getAdapter().getCount());
        List<CurrentOrder> table = new CurrentOrderEntityManager(context()).findAll();
        // The table itself is rewritten, not just the view: the stale row is gone and only the new
        // order remains.
        assertEquals(1, table.size());
        assertEquals(number, table.get(0).orderNumber);
    }

    @Test
    public void withoutTheServerTheStoredOrdersAreListed() throws Exception {
        loggedIn();
        stored("DJ202507015014");
        // Stopping the server before setup makes the screen's request fail, so only the stored row
        // can be shown.
        server.stop();
        final CurrentOrderActivity activity = Robolectric.buildActivity(CurrentOrderActivity.class).setup().get();
        waitFor(() -> shown(activity).contains("订单号： DJ202507015014"));
    }
}
