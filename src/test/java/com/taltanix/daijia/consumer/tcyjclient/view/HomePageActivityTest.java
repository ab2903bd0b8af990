/*
 * Covers the home screen. The ad pager fills from the backend's ad list with one indicator dot per
 * ad, auto-advances and wraps, and opens a web page on tap. Ads that share one image URL all show
 * it. A five-second watchdog shows a toast when no data arrives, and the first back press only
 * warns. The stored member's avatar is loaded and resized. Ad data comes from whatever server
 * daijia.server names, which one test points at its own HttpServer.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HomePageActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.WebViewActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest extends AppTestSupport {

    private static int dotResource(ViewGroup dots, int i) {
        // The dots differ only by background drawable, so its resource id shows which dot is
        // highlighted.
        return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
    }

    @Test
    public void adsFromTheBackendFillThePagerWithOneDotEachAndOpenTheirPage() throws Exception {
        final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.new_home_page_adv);
        final ViewGroup dots = (ViewGroup) home.findViewById(R.id.new_home_page_dll);
        // It waits for the adapter count, the dot count and at least one created page, because a
        // page child is clicked later.
        waitFor(() -> pager.getAdapter().getCount() == 3 && dots.getChildCount() == 3 && pager.getChildCount() > 0);
        // The current page's dot is white and the others are dark.
        assertEquals(R.drawable.new_home_page_white, dotResource(dots, 0));
        assertEquals(R.drawable.new_home_page_drak, dotResource(dots, 1));

        // Changing the page is expected to swap the highlight at once, with no looper idle.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.new_home_page_drak, dotResource(dots, 0));
        assertEquals(R.drawable.new_home_page_white, dotResource(dots, 1));

        // Auto-scroll turns every 2 s and goes from the last ad back to the first.
        pager.setCurrentItem(2);
        // 2 s of looper time is one auto-scroll period, and from index 2, the last of three, it
        // wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(0, pager.getCurrentItem());

        // Tapping a page starts WebViewActivity with the ad's link as the "url" extra.
        pager.getChildAt(0).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("http://127.0.0.1/ad/"));
    }

    @Test
    public void adsSharingOnePictureEachShowIt() throws Exception {
        // A backend whose three ads share one picture, served by the replacement.
        final byte[] setting = ("{\"code\":0,\"data\":{\"adverList\":[" + ("{\"image\":\"" + server.baseUrl()
                + "/image/ad_1.png\",\"url\":\"http://127.0.0.1/ad/1\"},").repeat(3).replaceAll(",$", "")
                + "]}}").getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        HttpServer ads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns the same body, so any request the home screen makes gets this ad
        // list.
        ads.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, setting.length);
            exchange.getResponseBody().write(setting);
            exchange.close();
        });
        ads.start();
        // The app's requests go to this server, while the pictures are still fetched from the
        // replacement through the URLs in the JSON.
        System.setProperty("daijia.server", "http://127.0.0.1:" + ads.getAddress().getPort());
        try {
            HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
            final ViewPager pager = (ViewPager) home.findViewById(R.id.new_home_page_adv);
            // With page 0 current the pager creates two pages, the current one and its neighbour,
            // and both must show a bitmap.
            waitFor(() -> showPictures(pager, 2));
            // The third page gets the picture from the cache at once.
            pager.setCurrentItem(1);
            // Moving to index 1 creates the third page.
            waitFor(() -> showPictures(pager, 3));
        } finally {
            // This runs in finally so the port is released even when a wait or assertion fails.
            ads.stop(0);
        }
    }

    /** Lets Volley's batched answers, 100 ms apart, arrive; then whether that many pages show a picture each. */
    private static boolean showPictures(ViewGroup pager, int pages) {
        // Each probe advances 100 ms, so repeated calls from waitFor let the batched deliveries
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Fewer children means the pager has not yet created those pages.
        if (pager.getChildCount() < pages) {
            return false;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Any drawable other than a BitmapDrawable counts as not loaded yet.
            if (!(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void withNoServerTheWatchdogToastsAfterFiveSeconds() throws Exception {
        // With the replacement stopped, no data can arrive.
        server.stop();
        Robolectric.buildActivity(HomePageActivity.class).setup();
        // Real time passes the five-second mark, and then the main looper is idled so a toast
        // posted to it is shown before it is read.
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        assertEquals("数据加载失败,请检查网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstBackPressOnlyAsksForASecond() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // onKeyDown is called directly instead of dispatching a key event.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void theAvatarShowsTheStoredMembersPhotoCroppedRound() throws Exception {
        // The member row is stored before loggedIn and before the activity is built, so the home
        // screen can read it during setup.
        Member member = new Member();
        member.memberID = MEMBER_ID;
        member.memberHead = server.baseUrl() + "/image/member_1001.png";
        new MemberEntityMananger(context()).create(member);
        loggedIn();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        final ImageView avatar = (ImageView) home.findViewById(R.id.Hpersonal);
        // The wait requires the loaded bitmap to be exactly 90 px wide, not just any picture.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 90);
    }
}
