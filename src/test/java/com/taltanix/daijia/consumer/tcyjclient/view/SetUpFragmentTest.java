/*
 * Robolectric tests for the settings screen SetUpFragment, which is built as an activity and runs
 * against the BackendServer held in server. Each test opens the screen and waits until the
 * getAppSetting answer is stored in the "em" preferences, then checks the stored values, the
 * hotline choice, the retries while the server is down, and the QR, update and exit buttons. The
 * hotline is picked only in onStart. So the tests that change preferences or AppTelsInfo rows
 * drive the same controller through pause, stop and restart before reading R.id.service_phone.
 * Steps share state through the "em" preferences and the AppTelsInfoENtityManager table, not
 * through the activity.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import backend.BackendServer;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.AppTelsInfo;
import com.taltanix.daijia.consumer.tcyjclient.db.AppTelsInfoENtityManager;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TwoDimensionCodeActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.PersonalCenterFragment;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.SetUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetUpFragmentTest extends AppTestSupport {

    /**
     * The stored settings live in the private preferences file "em". So do the city and companyID
     * that steer the hotline choice, and tests write them there directly before a restart.
     */
    private static SharedPreferences em() {
        return context().getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    /** Opens the settings and waits until its getAppSetting answer is stored. */
    private static ActivityController<SetUpFragment> openSettings() throws Exception {
        ActivityController<SetUpFragment> controller = Robolectric.buildActivity(SetUpFragment.class).setup();
        waitFor(() -> em().contains("aboutWeb"));
        return controller;
    }

    /** Shows the settings again (onStart picks the hotline from the stored rows). */
    private static String hotlineAfterRestart(ActivityController<SetUpFragment> controller) {
        // restart runs onStart again on the same activity instance, so views found earlier still
        // belong to it.
        controller.pause().stop().restart();
        return text(controller.get(), R.id.service_phone);
    }

    @Test
    public void settingsStoreTheAppSettingAndTheHotlineDials() throws Exception {
        loggedIn();
        em().edit().putString("city", "杭州市").commit();
        ActivityController<SetUpFragment> controller = openSettings();
        SetUpFragment settings = controller.get();

        assertEquals("1.0.0", text(settings, R.id.versions_code));
        // Five AppTelsInfo rows come from the getAppSetting answer, and the hotline choices in the
        // next test are made among them.
        assertEquals(5, new AppTelsInfoENtityManager(context()).findAll().size());
        assertEquals("http://127.0.0.1/about", em().getString("aboutWeb", null));
        assertEquals("0571-88880000", em().getString("aboutTel", null));
        assertEquals("安心代驾，一键叫车", em().getString("shareTitle", null));
        assertEquals("http://127.0.0.1/share", em().getString("shareURL", null));

        hotlineAfterRestart(controller); // the rows stored above are read on the next onStart
        // The click starts an ACTION_CALL intent with a tel: URI of the number picked for the
        // stored city. That is 0571-88880001, not the aboutTel value 0571-88880000.
        settings.findViewById(R.id.service_hotline).performClick();
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88880001", call.getDataString());
    }

    @Test
    public void hotlinePrefersCompanyThenCityMainThenCityOtherThenAnyMain() throws Exception {
        loggedIn();
        em().edit().putString("city", "杭州市").commit();
        ActivityController<SetUpFragment> controller = openSettings();
        // With a city but no companyID stored, Hangzhou's main number 0571-88880001 is picked.
        assertEquals("0571-88880001", hotlineAfterRestart(controller));

        // Once companyID 3 is stored, that company's number 0571-88880000 wins over the city's
        // main number.
        em().edit().putLong("companyID", 3).commit();
        assertEquals("0571-88880000", hotlineAfterRestart(controller));

        // This row is written straight into the table, not fetched. companyID 3 stays stored, yet
        // for Wenzhou this non-main city row beats the 0571-88880000 that company 3 gave above.
        AppTelsInfo wenzhou = new AppTelsInfo();
        wenzhou.city = "温州市";
        wenzhou.companyID = 2;
        wenzhou.tel = "0577-77770002";
        wenzhou.isMain = false;
        new AppTelsInfoENtityManager(context()).create(wenzhou);
        em().edit().putString("city", "温州市").commit();
        assertEquals("0577-77770002", hotlineAfterRestart(controller));

        // No stored row belongs to this city, so the choice falls back to a main number from any
        // city, here 0571-88880000.
        em().edit().putString("city", "北京市").commit();
        assertEquals("0571-88880000", hotlineAfterRestart(controller));
    }

    @Test
    public void withoutTheBackendRetriesStopWhileTheSettingsAreAwayAndStartAgainOnReturn() throws Exception {
        // The server is down, so the first getAppSetting attempt fails and the screen has to
        // retry.
        server.stop();
        ActivityController<SetUpFragment> controller = Robolectric.buildActivity(SetUpFragment.class).setup();
        // The screen is paused and stopped before the server comes back, so any retry scheduled
        // while it is away must not run.
        controller.pause().stop();
        // The new server listens on a different free port, so daijia.server is pointed at its base
        // URL.
        server = BackendServer.start(0);
        System.setProperty("daijia.server", server.baseUrl());
        // The real sleep, plus idling the main looper, gives any pending retry time to fire.
        // aboutWeb still missing then shows that the retries stayed stopped.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(em().contains("aboutWeb"));
        // Restart and resume start the retries again, and this time the answer gets stored.
        controller.restart().resume();
        waitFor(() -> em().contains("aboutWeb"));
    }

    @Test
    public void qrCodeShowsTheMembersCode() throws Exception {
        loggedIn();
        SetUpFragment settings = openSettings().get();
        // The QR button opens TwoDimensionCodeActivity, whose WebView loads getQrCode followed by
        // the ID expected for the logged-in member, 1001.
        settings.findViewById(R.id.two_dimension_code).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(TwoDimensionCodeActivity.class.getName(), started.getComponent().getClassName());
        Activity code = Robolectric.buildActivity(TwoDimensionCodeActivity.class, started).setup().get();
        WebView webView = (WebView) code.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "/getQrCode/1001", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void updateCheckFindsNoNewerVersion() throws Exception {
        loggedIn();
        SetUpFragment settings = openSettings().get();
        // The update check's outcome is checked only through its toast text.
        settings.findViewById(R.id.new_versions).performClick();
        waitForToast("您使用的是最新版本，不需要更新");
    }

    @Test
    public void exitClearsLoginAndClosesEveryScreen() throws Exception {
        loggedIn();
        // The personal center is opened first and the settings come from its item_set_up click, so
        // the exit can be seen to close the screen below the settings as well.
        final Activity center = Robolectric.buildActivity(PersonalCenterFragment.class).setup().get();
        waitFor(() -> "张三".equals(text(center, R.id.personal_name_item)));
        center.findViewById(R.id.item_set_up).performClick();
        Intent started = shadowOf(center).getNextStartedActivity();
        SetUpFragment settings = Robolectric.buildActivity(SetUpFragment.class, started).setup().get();
        waitFor(() -> em().contains("aboutWeb"));

        settings.findViewById(R.id.exit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出系统吗?", shadowOf(confirm).getMessage().toString());
        // Confirming runs the exit. Idling the main looper lets queued work finish before the
        // checks.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The default is true, so a missing login key fails too; the exit must store login as
        // false.
        assertFalse(em().getBoolean("login", true));
        assertTrue(settings.isFinishing());
        assertTrue(center.isFinishing());
    }
}
