/*
 * Drives the history order list against the backend replacement. The first page holds ten orders,
 * and tapping a row opens a detail screen. An unrated order with a driver can be rated from that
 * detail, and a load-more footer appends the last three orders. The list's adapter is a
 * HeaderViewListAdapter, so the helpers unwrap it to index orders from zero and build row views on
 * demand. Restarting through the activity controller checks that the list reloads from the first
 * page, and a driver detail screen then shows the new review.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.data.Order;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.EvaluationDriverActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HistoryOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HistoryOrderDetailActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TheDriverDetailActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryOrderActivityTest extends AppTestSupport {

    private static HistoryOrderActivity openHistory() throws Exception {
        final HistoryOrderActivity history = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        // The backend sends ten orders per page, so a count of 10 means the first page has
        // arrived.
        waitFor(() -> orders(history).getCount() == 10);
        return history;
    }

    private static ListView list(HistoryOrderActivity history) {
        return (ListView) history.findViewById(R.id.history_order_list);
    }

    /** The order rows, without the list's header and footer. */
    private static ListAdapter orders(HistoryOrderActivity history) {
        // The cast holds only while the list has a header or footer, because that is when ListView
        // wraps its adapter.
        return ((HeaderViewListAdapter) list(history).getAdapter()).getWrappedAdapter();
    }

    private static View row(HistoryOrderActivity history, int i) {
        // A null convertView makes a fresh row each call, so the row reflects the adapter's
        // current data and not a recycled view.
        return orders(history).getView(i, null, list(history));
    }

    /** Taps a row and returns the detail screen it opens. */
    private static HistoryOrderDetailActivity tapRow(HistoryOrderActivity history, int i) throws Exception {
        row(history, i).performClick();
        // The started activity is awaited instead of read at once after the click.
        Intent intent = waitForStarted(history);
        assertEquals(HistoryOrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HistoryOrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void anUnratedOrderIsRatedFromItsDetailAndThenReadsRatedWithTheDriversNewReview() throws Exception {
        loggedIn();
        ActivityController<HistoryOrderActivity> controller = Robolectric.buildActivity(HistoryOrderActivity.class).setup();
        final HistoryOrderActivity history = controller.get();
        waitFor(() -> orders(history).getCount() == 10);
        assertTrue(texts(row(history, 0)).contains("订单号： DJ202506215013"));
        // Row 0 is the newest order, and it is shown as unrated.
        assertTrue(texts(row(history, 0)).contains("未评价"));

        HistoryOrderDetailActivity detail = tapRow(history, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.history_eva_btn).getVisibility());
        detail.findViewById(R.id.history_eva_btn).performClick();
        Intent evaIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(EvaluationDriverActivity.class.getName(), evaIntent.getComponent().getClassName());
        // The detail hands the whole Order to the rating screen as a serializable extra, and its
        // id must be that order's.
        assertEquals(5013, ((Order) evaIntent.getSerializableExtra("order")).orderID);

        EvaluationDriverActivity eva = Robolectric.buildActivity(EvaluationDriverActivity.class, evaIntent).setup().get();
        assertEquals("赵晓东", text(eva, R.id.eva_driver_name));
        // Tapping the third star sets three stars; the review later shows star 3 bright and star 4
        // dark.
        eva.findViewById(R.id.eva_star_03).performClick();
        ((EditText) eva.findViewById(R.id.eva_driver_message)).setText("路很熟，开得稳");
        eva.findViewById(R.id.eva_driver_btn).performClick();
        // The rating screen is expected to finish only after the backend accepts the rating.
        waitFor(eva::isFinishing);

        // Back on the list, it reloads as it shows again.
        controller.pause().stop().restart().resume();
        // After restart and resume, row 0 is rebuilt from the reloaded data and now reads as
        // rated.
        waitFor(() -> texts(row(history, 0)).contains("已评价"));

        // The driver is built by hand, and its id must be that of the rated order's driver for the
        // new review to appear.
        Driver driver = new Driver();
        driver.driverId = 3;
        driver.driverName = "赵晓东";
        driver.driverStar = 5.0;
        Intent detailIntent = new Intent(context(), TheDriverDetailActivity.class).putExtra("driver", driver)
                .putExtra("order_type", "我要代驾");
        final TheDriverDetailActivity driverDetail = Robolectric.buildActivity(TheDriverDetailActivity.class, detailIntent)
                .setup().get();
        // The count of 2 includes the review just submitted.
        waitFor(() -> text(driverDetail, R.id.detail_driver_eva).equals("客户评价（2）"));
        ListView reviews = (ListView) driverDetail.findViewById(R.id.detail_driver_customer_eva);
        // Position 0 of the unwrapped reviews is expected to be the newest one.
        View newest = ((HeaderViewListAdapter) reviews.getAdapter()).getWrappedAdapter().getView(0, null, reviews);
        assertTrue(texts(newest).contains("路很熟，开得稳"));
        assertEquals(R.drawable.map_info_bright_star, starOf(newest, R.id.detail_driver_star_03));
        assertEquals(R.drawable.map_info_dark_star, starOf(newest, R.id.detail_driver_star_04));
    }

    @Test
    public void loadMoreAppendsTheLastThreeOrdersAndThenOffersNoMore() throws Exception {
        loggedIn();
        ActivityController<HistoryOrderActivity> controller = Robolectric.buildActivity(HistoryOrderActivity.class).setup();
        final HistoryOrderActivity history = controller.get();
        waitFor(() -> orders(history).getCount() == 10);
        // The footer is the last position of the wrapped adapter, after all order rows.
        ViewGroup footer = (ViewGroup) list(history).getAdapter().getView(list(history).getAdapter().getCount() - 1,
                null, list(history));
        assertTrue(texts(footer).contains("查看更多"));
        // The clickable load-more control is the footer's first child, not the footer itself.
        footer.getChildAt(0).performClick();
        // Advancing the main looper by 2 s runs any delayed callbacks the click posted before the
        // reply is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // 10 + 3 = 13: the second page holds only three orders.
        waitFor(() -> orders(history).getCount() == 13);
        // Row 9 keeps the first page's last order, and the appended orders start at index 10.
        assertTrue(texts(row(history, 9)).contains("订单号： DJ202502205004"));
        assertTrue(texts(row(history, 12)).contains("订单号： DJ202501055001"));
        // The same footer view is checked again, so its load-more label has gone in place.
        assertFalse(texts(footer).contains("查看更多"));

        // Back on the list, it reloads from the first page instead of appending the last again.
        controller.pause().stop().restart().resume();
        // Going back to 10 instead of staying at 13 shows the paging starts over.
        waitFor(() -> orders(history).getCount() == 10);
        assertTrue(texts(row(history, 0)).contains("订单号： DJ202506215013"));
    }

    @Test
    public void ratedOrDriverlessOrdersOfferNoRatingAndARatedOneIsRefused() throws Exception {
        loggedIn();
        HistoryOrderActivity history = openHistory();
        // Row 3 has no driver, so its detail hides the rating button.
        HistoryOrderDetailActivity driverless = tapRow(history, 3);
        // The detail shows two spaces after the colon, where the list row shows one.
        assertEquals("订单号：  DJ202505095010", text(driverless, R.id.order_number));
        assertEquals(View.GONE, driverless.findViewById(R.id.history_eva_btn).getVisibility());

        // Row 5 is an order that is already rated.
        HistoryOrderDetailActivity rated = tapRow(history, 5);
        assertEquals("已评价", text(rated, R.id.evaluation_detail));
        assertEquals(View.GONE, rated.findViewById(R.id.history_eva_btn).getVisibility());

        // The detail offers no button here, so the rated order is sent straight to the rating
        // screen to check the refusal.
        Intent evaIntent = new Intent(context(), EvaluationDriverActivity.class).putExtra("order",
                rated.getIntent().getSerializableExtra("order"));
        EvaluationDriverActivity eva = Robolectric.buildActivity(EvaluationDriverActivity.class, evaIntent).setup().get();
        eva.findViewById(R.id.eva_driver_btn).performClick();
        // Submitting with no star or message chosen still gives the already-rated refusal, and the
        // screen stays open.
        waitForToast("该订单已评价");
        assertFalse(eva.isFinishing());
    }

    private static int starOf(View row, int id) {
        // Returns the resource the star's drawable was created from, which tells bright stars from
        // dark ones.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
