/*
 * Robolectric tests for the driver detail screen. Each test builds a Driver like the ones
 * queryNearDrivers returns and passes it with an order_type extra in the launch intent. The
 * order_type picks the mode. "我要代驾" shows name and user name under the title 司机详情. "我要专车" shows
 * the car name under 专车详情. Reviews and their count arrive from the backend after the screen opens,
 * so checks wait for them. Ordering also needs the orderLat and orderLng stored in "em", and
 * without them nothing is ordered.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CommonlyUsedDriverActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ImageShowerActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TheDriverDetailActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TheDriverDetailActivityTest extends AppTestSupport {

    /**
     * The star image views in order, so index i in star and starOf means star i+1.
     */
    private static final int[] STARS = {R.id.detail_driver_star_01, R.id.detail_driver_star_02,
            R.id.detail_driver_star_03, R.id.detail_driver_star_04, R.id.detail_driver_star_05};

    /** The seeded driver as queryNearDrivers hands it to the app. */
    private Driver driver(long id, String name, String userName, String carName, double star) {
        // Both photo URLs point at the backend's image/<name>.png path so the photo viewer can
        // fetch them. Ids 1 and 3 are used as drivers in these tests and 101 as a car.
        Driver driver = new Driver();
        driver.driverId = id;
        driver.driverName = name;
        driver.driverUserName = userName;
        driver.carName = carName;
        driver.driverStar = star;
        driver.driverHead = server.baseUrl() + "/image/driver_" + id + ".png";
        driver.carPhoto = server.baseUrl() + "/image/car_" + id + ".png";
        return driver;
    }

    private static TheDriverDetailActivity open(Driver driver, String orderType) {
        Intent intent = new Intent(context(), TheDriverDetailActivity.class).putExtra("driver", driver)
                .putExtra("order_type", orderType);
        return Robolectric.buildActivity(TheDriverDetailActivity.class, intent).setup().get();
    }

    private static ListView reviews(TheDriverDetailActivity activity) {
        return (ListView) activity.findViewById(R.id.detail_driver_customer_eva);
    }

    /** Review rows, without the list's header and footer. */
    private static int rows(TheDriverDetailActivity activity) {
        ListView list = reviews(activity);
        // The adapter's count includes header and footer views, so both are subtracted. For
        // example, 5 items with one header and one footer give 3 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static int star(TheDriverDetailActivity detail, int i) {
        // getCreatedFromResId gives the drawable resource the image came from, so stars are
        // compared by resource ID.
        return shadowOf(((ImageView) detail.findViewById(STARS[i])).getDrawable()).getCreatedFromResId();
    }

    /**
     * Review rows reuse the star IDs, so the same lookup works inside a row view.
     */
    private static int starOf(View row, int i) {
        return shadowOf(((ImageView) row.findViewById(STARS[i])).getDrawable()).getCreatedFromResId();
    }

    private static void storeOrderLocation() {
        // Stores the point the order is placed from. The car test leaves it out to reach the
        // missing-location branch.
        context().getSharedPreferences("em", Context.MODE_PRIVATE).edit().putFloat("orderLat", 30.2741f)
                .putFloat("orderLng", 120.1551f).commit();
    }

    @Test
    public void aDriverShowsHisHeaderStarsAndReviewsAndIsAppointed() throws Exception {
        loggedIn();
        storeOrderLocation();
        final TheDriverDetailActivity detail = open(driver(1, "王建国", "HZ0001", "大众帕萨特 浙A·12345", 4.5), "我要代驾");
        waitFor(() -> text(detail, R.id.detail_driver_eva).equals("客户评价（3）") && rows(detail) == 3);
        assertEquals("王建国(HZ0001)", text(detail, R.id.detail_driver_name));
        assertEquals("司机详情", text(detail, R.id.nav_title));
        // A 4.5 rating lights four stars and leaves the fifth as map_info_ban_star, so the half
        // does not light a star.
        for (int i = 0; i < 4; i++) {
            assertEquals(R.drawable.map_info_bright_star, star(detail, i));
        }
        assertEquals(R.drawable.map_info_ban_star, star(detail, 4));

        // With a location stored, the click places the order, toasts success, starts
        // CurrentOrderActivity and finishes this screen.
        detail.findViewById(R.id.detail_driver_appoint).performClick();
        waitForToast("下单成功");
        Intent started = waitForStarted(detail);
        assertEquals(CurrentOrderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(detail.isFinishing());

        // The order went to this driver: the current orders show it accepted by him.
        final CurrentOrderActivity current = Robolectric.buildActivity(CurrentOrderActivity.class, started).setup().get();
        waitFor(() -> texts(current.findViewById(R.id.current_order_list)).contains("司机已接单  王建国"));
    }

    @Test
    public void aCarShowsTheCarAndWithoutAStoredLocationIsNotOrdered() throws Exception {
        loggedIn();
        final TheDriverDetailActivity detail = open(driver(101, "钱志远", "HZ0101", "奔驰S400 浙A·Z8001", 5.0), "我要专车");
        waitFor(() -> text(detail, R.id.detail_driver_eva).equals("客户评价（2）"));
        assertEquals("专车详情", text(detail, R.id.nav_title));
        assertEquals("奔驰S400 浙A·Z8001", text(detail, R.id.detail_driver_name));
        // 5.0 lights all five stars.
        for (int i = 0; i < 5; i++) {
            assertEquals(R.drawable.map_info_bright_star, star(detail, i));
        }

        // No location was stored in this test, so the click shows the 未获得位置信息 toast, starts
        // nothing and keeps the screen open.
        detail.findViewById(R.id.detail_driver_appoint).performClick();
        assertEquals("未获得位置信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(detail.isFinishing());

        // 加为常用司机 goes to the commonly used drivers and closes the detail.
        detail.findViewById(R.id.detail_driver_add).performClick();
        assertEquals(CommonlyUsedDriverActivity.class.getName(), waitForStarted(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void refreshReplacesTheReviewsAndTheLastPageOffersNoMore() throws Exception {
        loggedIn();
        final TheDriverDetailActivity detail = open(driver(3, "赵晓东", "HZ0003", "本田雅阁 浙A·34567", 5.0), "我要代驾");
        // Driver 3 starts with one review, which fits in one page, so no 查看更多 row is added to the
        // list.
        waitFor(() -> text(detail, R.id.detail_driver_eva).equals("客户评价（1）") && rows(detail) == 1);
        assertFalse(texts(reviews(detail)).contains("查看更多"));

        // Rating order 5013 through the backend adds a second review for this driver, with 1 star
        // and no words.
        rate(5013, "1", "");
        // onRefresh is called directly. Idling the looper for 2 s lets delayed work run before the
        // new count is awaited.
        detail.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> text(detail, R.id.detail_driver_eva).equals("客户评价（2）"));
        // The refresh replaces the rows: two in all, not the old one plus two new ones.
        assertEquals(2, rows(detail));
        assertFalse(texts(reviews(detail)).contains("查看更多"));

        // The old 5-star row with words, reused for the new 1-star review without words.
        ListAdapter adapter = ((HeaderViewListAdapter) reviews(detail).getAdapter()).getWrappedAdapter();
        // The row for position 1 is built fresh and handed to getView(0) as convertView, so the
        // adapter must set every field. Leftover text or bright stars from position 1 would fail
        // the checks below.
        View row = adapter.getView(0, adapter.getView(1, null, reviews(detail)), reviews(detail));
        assertEquals("", ((TextView) row.findViewById(R.id.eva_content)).getText().toString());
        assertEquals(R.drawable.map_info_bright_star, starOf(row, 0));
        // An unlit star in a review row is map_info_dark_star, a different image from the header's
        // map_info_ban_star.
        assertEquals(R.drawable.map_info_dark_star, starOf(row, 1));
    }

    @Test
    public void thePhotoOpensTheDriversHeadForADriverAndTheCarPhotoForACar() throws Exception {
        Driver driver = driver(1, "王建国", "HZ0001", "大众帕萨特 浙A·12345", 4.5);
        // The car photo gets a URL without .png, which the backend answers with a 404, not an
        // image. A loaded 96 px image therefore proves that the driver mode used driverHead.
        driver.carPhoto = server.baseUrl() + "/image/missing";
        TheDriverDetailActivity detail = open(driver, "我要代驾");
        detail.findViewById(R.id.detail_driver_photo).performClick();
        Intent shower = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageShowerActivity.class.getName(), shower.getComponent().getClassName());
        // The photo viewer receives the same driver and order_type extras that the detail screen
        // got.
        assertEquals("我要代驾", shower.getStringExtra("order_type"));
        assertEquals(1, ((Driver) shower.getSerializableExtra("driver")).driverId);
        waitForImage(Robolectric.buildActivity(ImageShowerActivity.class, shower).setup().get());

        Driver car = driver(101, "钱志远", "HZ0101", "奔驰S400 浙A·Z8001", 5.0);
        // This is the reverse case: in 我要专车 mode the head URL is broken, so a loaded image means
        // the car photo was used.
        car.driverHead = server.baseUrl() + "/image/missing";
        Intent carShower = new Intent(context(), ImageShowerActivity.class).putExtra("driver", car)
                .putExtra("order_type", "我要专车");
        waitForImage(Robolectric.buildActivity(ImageShowerActivity.class, carShower).setup().get());
    }

    @Test
    public void withoutADriverTheScreenCloses() {
        Intent intent = new Intent(context(), TheDriverDetailActivity.class).putExtra("order_type", "我要代驾");
        // A launch intent with no driver extra must make the screen finish during setup.
        assertTrue(Robolectric.buildActivity(TheDriverDetailActivity.class, intent).setup().get().isFinishing());
    }

    /** Waits until the shower holds the fetched 96 px photo instead of its placeholder. */
    private static void waitForImage(ImageShowerActivity shower) throws Exception {
        final ImageView image = (ImageView) shower.findViewById(R.id.headimg_big);
        // BackendServer draws every .png path as a 96x96 image, so a bitmap 96 wide marks a
        // downloaded photo.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
    }

    /** Rates an order as the evaluation screen does. */
    private void rate(long orderID, String star, String words) throws Exception {
        // code 0 is the backend's success answer; a refusal such as a token error comes back with
        // a non-zero code.
        assertEquals(0, post("rateOrder", "phone", PHONE, "orderID", String.valueOf(orderID), "starLevel", star,
                "content", words).getInt("code"));
    }
}
