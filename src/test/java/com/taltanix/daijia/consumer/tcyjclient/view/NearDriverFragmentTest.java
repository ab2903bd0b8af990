/*
 * Exercises NearDriverFragment, which is built as an activity, through its located map, driver
 * list, card pagers, call dialog and teardown. located sets the position property, opens the
 * screen with a title that selects the service, and settles until both the address line and the
 * expected marker count appear. The helpers then read markers from map-child tags, read rows by
 * asking the list's adapter for fresh views, and read photos from the rows actually laid out.
 * settle is the polling step every asynchronous check rests on, because it moves the main looper's
 * clock forward between checks. The outputs checked are started intents, dialogs and the "em"
 * preferences.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.db.AppTelsInfoENtityManager;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TheDriverDetailActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.NearDriverFragment;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.SetUpFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NearDriverFragmentTest extends AppTestSupport {

    /** 杭州东站: drivers 7 (busy) and 11 are the only 代驾 drivers within 5 km. */
    private static final String EAST_STATION = "30.2961,120.2185";

    /** Like waitFor, but lets the main looper's clock run on (Volley batches image answers, views lay out). */
    private static void settle(final Callable<Boolean> condition) throws Exception {
        // The condition is evaluated after the looper has idled, so it sees whatever the delayed
        // work produced.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static NearDriverFragment open(String title) {
        // The title extra selects the service: at HERE, 我要代驾 leads to 11 markers and 我要专车 to 5,
        // and detailDriver expects the same title back as order_type.
        Intent intent = new Intent(context(), NearDriverFragment.class).putExtra("title", title);
        return Robolectric.buildActivity(NearDriverFragment.class, intent).setup().get();
    }

    /** Opens the screen at HERE and waits for the address line and the markers. */
    private static NearDriverFragment located(String title, final int markers) throws Exception {
        // The property is set before open, so the screen built next locates at HERE.
        System.setProperty("daijia.location", HERE);
        final NearDriverFragment activity = open(title);
        // Requiring the exact marker count as well as the address means a caller never sees a
        // partly drawn marker set.
        settle(() -> text(activity, R.id.near_map_address).equals("当前位置：下城区延安路1号")
                && markers(activity).size() == markers);
        return activity;
    }

    private static MapView map(NearDriverFragment activity) {
        return (MapView) activity.findViewById(R.id.driver_map_view);
    }

    /**
     * Markers are taken from child tags, and the map view is looked up again on each use.
     */
    private static List<Marker> markers(NearDriverFragment activity) {
        List<Marker> markers = new ArrayList<Marker>();
        for (int i = 0; i < map(activity).getChildCount(); i++) {
            if (map(activity).getChildAt(i).getTag() instanceof Marker) {
                markers.add((Marker) map(activity).getChildAt(i).getTag());
            }
        }
        return markers;
    }

    private static void tapMarker(NearDriverFragment activity, double lat, double lng) {
        for (int i = 0; i < map(activity).getChildCount(); i++) {
            Object tag = map(activity).getChildAt(i).getTag();
            // Positions are compared with ==, so callers must pass exactly the coordinates the
            // backend returned.
            if (tag instanceof Marker && ((Marker) tag).getPosition().latitude == lat
                    && ((Marker) tag).getPosition().longitude == lng) {
                map(activity).getChildAt(i).performClick();
                return;
            }
        }
        // A missing marker fails the test here instead of letting a tap silently do nothing.
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** The texts of every row the list adapter holds, through the list's own adapter. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Walks the adapter positions between the header and footer views and builds each row with
        // a null convertView, so every row is read, including rows off screen.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The photo views of the rows the list shows. */
    private static List<ImageView> photos(ListView list) {
        List<ImageView> photos = new ArrayList<ImageView>();
        // Only laid-out children are checked, and children without the photo view, such as a
        // header, fall out at the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView photo = (ImageView) list.getChildAt(i).findViewById(R.id.near_driver_photo);
            if (photo != null) {
                photos.add(photo);
            }
        }
        return photos;
    }

    private static AlertDialog callDialog() throws Exception {
        // A ProgressDialog is itself an AlertDialog, so it is excluded explicitly; otherwise a
        // loading dialog could be returned as the call dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences em() {
        return context().getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    private static Driver detailDriver(NearDriverFragment activity, String orderType) throws Exception {
        // The next started intent must target TheDriverDetailActivity and carry the screen's title
        // as order_type; its serialized driver is returned for the name check.
        Intent intent = waitForStarted(activity);
        assertEquals(TheDriverDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(orderType, intent.getStringExtra("order_type"));
        return (Driver) intent.getSerializableExtra("driver");
    }

    @Test
    public void locatingShowsTheAddressAndTheNearDriversAsMarkersAndRows() throws Exception {
        NearDriverFragment daijia = located("我要代驾", 11);
        // Locating writes both the current point and the order point, and with no manual address
        // the two are equal.
        assertEquals(30.2741f, em().getFloat("lat", 0), 0);
        assertEquals(120.1551f, em().getFloat("lng", 0), 0);
        assertEquals(30.2741f, em().getFloat("orderLat", 0), 0);
        assertEquals(120.1551f, em().getFloat("orderLng", 0), 0);
        assertEquals("杭州市", em().getString("city", null));
        assertEquals("下城区延安路1号", em().getString("address", null));
        assertTrue(markers(daijia).stream().anyMatch(m -> m.getPosition().latitude == 30.2752
                && m.getPosition().longitude == 120.1559));
        // Switching to the list sets the map to GONE instead of drawing the list over it.
        daijia.findViewById(R.id.btn_to_list).performClick();
        ListView list = (ListView) daijia.findViewById(R.id.driver_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, map(daijia).getVisibility());
        // The adapter ends up with one row per marker located above, 11 in all.
        settle(() -> rows(list).size() == 11);
        // A row's texts come in order: name, bracketed code, status, and a stats line with
        // four-space gaps and the distance in metres.
        assertTrue(rows(list).contains(Arrays.asList("王建国", "(HZ0001)", "空闲中", "代驾:326次    驾龄:12    距离:144米")));
        assertTrue(rows(list).contains(Arrays.asList("周海涛", "(HZ0004)", "忙碌中", "代驾:87次    驾龄:5    距离:216米")));
        // A row reused for 刘永刚 (3 stars) after 赵晓东 (5 stars) lights only three.
        List<String> names = rows(list).stream().map(row -> row.get(0)).collect(Collectors.toList());
        int headers = list.getHeaderViewsCount();
        // Binds the 3-star driver into the view already bound for the 5-star one, which is the
        // reuse path a scrolling ListView takes.
        View reused = list.getAdapter().getView(headers + names.indexOf("刘永刚"),
                list.getAdapter().getView(headers + names.indexOf("赵晓东"), null, list), list);
        // Star 3 must be bright and star 4 dark, so binding has to reset the stars it does not
        // light, or the previous 5-star state would show through.
        assertEquals(R.drawable.map_info_bright_star,
                shadowOf(((ImageView) reused.findViewById(R.id.near_star_03)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.map_info_dark_star,
                shadowOf(((ImageView) reused.findViewById(R.id.near_star_04)).getDrawable()).getCreatedFromResId());

        NearDriverFragment zhuanche = located("我要专车", 5);
        zhuanche.findViewById(R.id.btn_to_list).performClick();
        ListView cars = (ListView) zhuanche.findViewById(R.id.driver_list_view);
        settle(() -> rows(cars).size() == 5);
        // For cars the name column holds model and plate, and the code column is empty.
        assertTrue(rows(cars).contains(Arrays.asList("奔驰S400 浙A·Z8001", "", "空闲中", "代驾:380次    驾龄:13    距离:87米")));
    }

    @Test
    public void bindingAnotherRowKeepsThePhotosTheRowsShow() throws Exception {
        final NearDriverFragment activity = located("我要代驾", 11);
        activity.findViewById(R.id.btn_to_list).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.driver_list_view);
        // Waits until more than one shown row has a photo and none of them still shows the
        // driver_photo resource.
        settle(() -> photos(list).size() > 1 && photos(list).stream()
                .allMatch(p -> shadowOf(p.getDrawable()).getCreatedFromResId() != R.drawable.driver_photo));
        // Binding row 8 afresh must leave the bitmaps of the rows on screen unrecycled.
        list.getAdapter().getView(list.getHeaderViewsCount() + 8, null, list);
        assertTrue(photos(list).stream().noneMatch(p -> ((BitmapDrawable) p.getDrawable()).getBitmap().isRecycled()));
    }

    @Test
    public void closingTheScreenEarlyShowsNoLaterDialogAndEndsItsVolleyThreads() throws Exception {
        // No driver near: each answer offers the call dialog.
        System.setProperty("daijia.location", "30.6,120.3");
        Intent intent = new Intent(context(), NearDriverFragment.class).putExtra("title", "我要代驾");
        ActivityController<NearDriverFragment> controller = Robolectric.buildActivity(NearDriverFragment.class, intent).setup();
        // The first call dialog is awaited so that the thread count below is taken once the screen
        // has settled.
        callDialog();
        long threads = volleyThreads();
        // A query in flight, a refresh pending and locating again when the screen closes.
        controller.get().findViewById(R.id.btn_to_list).performClick();
        controller.get().onRefresh();
        controller.get().findViewById(R.id.loc_refresh).performClick();
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        // Runs the looper for 2 s of wall time, giving any late answer or delayed post the chance
        // to show a dialog.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // No dialog was shown after destroy, and the one shown earlier is closed.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The Volley thread count must drop by exactly four after the screen is destroyed.
        waitFor(() -> volleyThreads() == threads - 4);
    }

    @Test
    public void locatingAgainAndPullingToRefreshFollowTheNewPosition() throws Exception {
        final NearDriverFragment activity = located("我要代驾", 11);
        // Changing the property alone moves nothing; the screen follows it only when loc_refresh
        // is tapped.
        System.setProperty("daijia.location", EAST_STATION);
        activity.findViewById(R.id.loc_refresh).performClick();
        // Only two drivers are near the east station, so two markers replace the eleven.
        settle(() -> text(activity, R.id.near_map_address).equals("当前位置：江干区天城路1号") && markers(activity).size() == 2);
        assertEquals(30.2961f, em().getFloat("lat", 0), 0);

        activity.findViewById(R.id.btn_to_list).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.driver_list_view);
        // Also waits for a laid-out child, because pullToRefresh acts on the list as shown.
        settle(() -> rows(list).size() == 2 && list.getChildCount() > 0);
        pullToRefresh(list);
        // The list's first text shows the refreshing label while a refresh runs; the message
        // argument prints all texts if the check fails.
        assertTrue(String.valueOf(texts(list)), texts(list).get(0).startsWith("正在刷新..."));
        // Advances the clock two seconds so the pending refresh can complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle(() -> !texts(list).get(0).startsWith("正在刷新..."));
        // The refresh queries the new position, so the list keeps two rows, not the first
        // location's eleven.
        assertEquals(2, rows(list).size());

        activity.findViewById(R.id.btn_to_map).performClick();
        assertEquals(View.VISIBLE, map(activity).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void noDriversOrNoFixOffersToCallTheHotlineOfTheStoredCity() throws Exception {
        // The logged-in state supplies the company that the no-fix case below uses to choose its
        // line.
        loggedIn();
        // SetUpFragment stores the tels from getAppSetting.
        Robolectric.buildActivity(SetUpFragment.class).setup();
        // The dialog takes its numbers from these five stored entries, so the test waits for them
        // before opening the screen.
        waitFor(() -> new AppTelsInfoENtityManager(context()).findAll().size() == 5);

        // Far from every driver, still in 杭州市; no city is stored yet, so the first main line.
        System.setProperty("daijia.location", "30.6,120.3");
        open("我要代驾");
        AlertDialog dialog = callDialog();
        assertEquals("附近无可用司机，是否拨打电话0571-88880000", shadowOf(dialog).getMessage().toString());
        // Locating stores the city even when no driver is near, and the no-fix open below relies
        // on that.
        assertEquals("杭州市", em().getString("city", null));

        // No fix: the stored city and company 1 give that company's line, which 确定 calls.
        System.clearProperty("daijia.location");
        NearDriverFragment noFix = open("我要代驾");
        dialog = callDialog();
        assertEquals("附近无可用司机，是否拨打电话0571-88880001", shadowOf(dialog).getMessage().toString());
        // Only the positive button places the call, as ACTION_CALL with a tel: URI of the number
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = waitForStarted(noFix);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88880001", call.getDataString());
    }

    @Test
    public void tappingAMarkerOpensThePagerTheDetailOrTheBusyWindow() throws Exception {
        loggedIn();
        final NearDriverFragment activity = located("我要代驾", 11);
        // At the fitted zoom all nine free drivers are near the tap: the pager of cards.
        tapMarker(activity, 30.2752, 120.1559);
        // The large pager areadrivers opens, the small one areadrivers1 stays hidden, and the
        // right view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.areadrivers).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.areadrivers1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right).getVisibility());
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.areaViewpager);
        // The pager holds the nine free drivers only; the two busy ones among the eleven markers
        // are left out.
        assertEquals(9, pager.getAdapter().getCount());
        // The pager creates its page views only after layout, hence the settle.
        settle(() -> pager.getChildCount() > 0);
        View card = pager.getChildAt(0);
        String cardName = texts(card).get(0);
        card.performClick();
        assertEquals(cardName, detailDriver(activity, "我要代驾").driverName);

        // Zoomed in from 12 to 17, only the tapped driver is near: busy gets the info window, free the detail.
        for (int i = 0; i < 5; i++) {
            // Five taps take the zoom from 12 to 17, where the tapped driver has no neighbour
            // within reach.
            activity.findViewById(R.id.zoom_in).performClick();
        }
        tapMarker(activity, 30.2737, 120.1573);
        // A busy driver gets an info window drawn on the map, and the pager's adapter keeps its
        // nine cards.
        assertTrue(texts(map(activity)).contains("周海涛正在忙碌中..."));
        assertEquals(9, pager.getAdapter().getCount());
        // A tap on the map itself hides the pager.
        map(activity).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.areadrivers).getVisibility());
        tapMarker(activity, 30.2752, 120.1559);
        assertEquals("王建国", detailDriver(activity, "我要代驾").driverName);

        // A list row opens its driver's detail as well.
        activity.findViewById(R.id.btn_to_list).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.driver_list_view);
        settle(() -> list.getChildCount() > 1 && rows(list).size() == 11);
        // Skipping the header views gives the first data row.
        View row = list.getChildAt(list.getHeaderViewsCount());
        String rowName = texts(row).get(0);
        row.performClick();
        assertEquals(rowName, detailDriver(activity, "我要代驾").driverName);
        // Back on the map, no marker of the dropped list is left to tap before the new answer.
        activity.findViewById(R.id.btn_to_map).performClick();
        // Leaving the list clears the markers, and none are drawn again until a new answer
        // arrives.
        assertTrue(markers(activity).isEmpty());
    }

    @Test
    public void twoFreeCarsNearTheTapShowTheSmallPagerAndLoggedOutTapsAskToLogIn() throws Exception {
        // The test stays logged out, so every tap that would open a driver starts LoginActivity
        // instead.
        final NearDriverFragment activity = located("我要专车", 5);
        // Fitted at zoom 13; at 17 钱志远 (101) is alone, at 15 蒋涛 (102) is near him too.
        for (int i = 0; i < 4; i++) {
            // Four taps from the fitted 13 reach 17, where the tapped car is alone and the tap
            // goes straight toward its detail.
            activity.findViewById(R.id.zoom_in).performClick();
        }
        tapMarker(activity, 30.2746, 120.1544);
        assertEquals(LoginActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());

        for (int i = 0; i < 2; i++) {
            // Two taps back to 15 bring the second car within reach, so the small two-card pager
            // opens instead of the detail.
            activity.findViewById(R.id.zoom_out).performClick();
        }
        tapMarker(activity, 30.2746, 120.1544);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.areadrivers1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.areadrivers).getVisibility());
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.areaViewpager1);
        settle(() -> pager.getChildCount() == 2);
        List<String> names = Arrays.asList(texts(pager.getChildAt(0)).get(0), texts(pager.getChildAt(1)).get(0));
        // The page order is not fixed, so the names are checked as a set.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("奔驰S400 浙A·Z8001", "奥迪A8L 浙A·Z8002")));
        pager.getChildAt(0).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }
}
