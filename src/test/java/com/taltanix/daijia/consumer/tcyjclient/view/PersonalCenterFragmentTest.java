/*
 * Checks the personal center and the screens its rows open, against the backend in server. After
 * loggedIn, the center fetches the member, stores it in the local database and fills name, gender,
 * type icon, balance, coupons, pay type and photo. Two tests stop the backend first. One times
 * every main-looper idle while requests fail, then restarts the backend on a new port and expects
 * the screen to fill itself. The other destroys the screen before the restart and expects it to
 * stay empty. The last test sends every row through assertOpens and, for plain screens, through
 * assertPlainScreen.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import backend.BackendServer;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ActiveMessageActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.DaijiaAgreementActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.FeedbackActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HistoryOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.InvoiceApplyActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.MyAccountActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.MyCouponListActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.RechargeActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ServicePriceActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.VipApplicationActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.PersonalCenterFragment;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.SetUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterFragmentTest extends AppTestSupport {

    @Test
    public void memberInfoIsStoredAndShown() throws Exception {
        loggedIn();
        final Activity center = Robolectric.buildActivity(PersonalCenterFragment.class).setup().get();
        // The member arrives asynchronously, so the name is awaited and the other fields are read
        // after it.
        waitFor(() -> "张三".equals(text(center, R.id.personal_name_item)));

        // The member must also be kept in the local database under its id.
        Member stored = new MemberEntityMananger(context()).findOne(MEMBER_ID);
        assertEquals("张三", stored.memberName);
        assertEquals("先生", text(center, R.id.personal_gender_item));
        assertEquals(R.drawable.personal_vip,
                shadowOf(((ImageView) center.findViewById(R.id.personal_type)).getDrawable()).getCreatedFromResId());
        // Balance and coupon lines are the label, two spaces and a colon, followed by the value as
        // received.
        assertEquals("余额  :200.5", text(center, R.id.personal_balance));
        assertEquals("优惠券  :30", text(center, R.id.personal_coupons));
        assertEquals("(签单用户)", text(center, R.id.personal_paytype));
        // the member's photo replaces the placeholder
        final ImageView photo = (ImageView) center.findViewById(R.id.personal_photo);
        // Waits until the photo shows something other than the personal_photo resource.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.personal_photo);
    }

    @Test
    public void withoutTheBackendTheRetriesKeepTheMainThreadFreeUntilItAnswers() throws Exception {
        loggedIn();
        // With the backend stopped every request fails, which drives the retry path.
        server.stop();
        final Activity center = Robolectric.buildActivity(PersonalCenterFragment.class).setup().get();
        long longest = 0;
        // Times each full idle of the main looper over 2.5 s of wall time; a retry that waited on
        // the main thread would show up as one long idle.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - before);
        }
        // 500 ms is the limit for any single idle.
        assertTrue("main thread blocked for " + longest + " ms", longest < 500);

        // Port 0 lets the system choose a free port, so the new base URL must be published through
        // daijia.server before the retries can reach it.
        server = BackendServer.start(0);
        System.setProperty("daijia.server", server.baseUrl());
        // The retries already pending must reach the new server without the screen being reopened.
        waitFor(() -> "张三".equals(text(center, R.id.personal_name_item)));
    }

    @Test
    public void closingTheScreenWithoutTheBackendEndsTheRetries() throws Exception {
        loggedIn();
        server.stop();
        // The screen is destroyed right after setup, while its first failed request may still be
        // waiting to retry.
        Activity center = Robolectric.buildActivity(PersonalCenterFragment.class).setup().pause().stop().destroy().get();
        server = BackendServer.start(0);
        System.setProperty("daijia.server", server.baseUrl());
        // Waits as long as the previous test's window, so a retry that survived destroy would
        // reach the restarted backend; the idle then delivers anything it posted.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // The name field stays empty, so no retry filled the destroyed screen.
        assertEquals("", text(center, R.id.personal_name_item));
    }

    @Test
    public void everyRowOpensItsScreenAndThePlainScreensShowTheirTitleAndGoBack() throws Exception {
        loggedIn();
        final Activity center = Robolectric.buildActivity(PersonalCenterFragment.class).setup().get();
        waitFor(() -> "张三".equals(text(center, R.id.personal_name_item)));

        // assertOpens takes each started intent off the queue, so every row check reads the intent
        // its own click produced.
        assertPlainScreen(center, R.id.item_my_account, MyAccountActivity.class, "我的账户");
        assertPlainScreen(center, R.id.item_my_coupon, MyCouponListActivity.class, "我的优惠券");
        assertPlainScreen(center, R.id.item_vip_application, VipApplicationActivity.class, "VIP申请");
        assertPlainScreen(center, R.id.item_recharge, RechargeActivity.class, "我要充值");
        assertPlainScreen(center, R.id.item_activce_message, ActiveMessageActivity.class, "活动消息");
        // These rows are checked only for the screen they start.
        assertOpens(center, R.id.item_current_order, CurrentOrderActivity.class);
        assertOpens(center, R.id.item_history_order, HistoryOrderActivity.class);
        assertOpens(center, R.id.item_apply_invoice, InvoiceApplyActivity.class);
        assertOpens(center, R.id.item_set_up, SetUpFragment.class);

        final Activity settings = Robolectric.buildActivity(SetUpFragment.class).setup().get();
        // The settings rows are checked only after aboutWeb has been written to the preferences.
        waitFor(() -> settings.getSharedPreferences("em", 0).contains("aboutWeb"));
        assertPlainScreen(settings, R.id.driving_agreement, DaijiaAgreementActivity.class, "代驾协议");
        assertPlainScreen(settings, R.id.feedback, FeedbackActivity.class, "意见反馈");
        assertPlainScreen(settings, R.id.service_price, ServicePriceActivity.class, "服务价格");
    }

    private static Intent assertOpens(Activity from, int row, Class<? extends Activity> screen) {
        from.findViewById(row).performClick();
        // The click must have started something, otherwise started is null and the next line
        // throws.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void assertPlainScreen(Activity from, int row, Class<? extends Activity> screen, String title) {
        // The opened screen is built from the intent the row started, so any extras it carries
        // reach it.
        Activity opened = Robolectric.buildActivity(screen, assertOpens(from, row, screen)).setup().get();
        assertEquals(title, text(opened, R.id.nav_title));
        // The back control is taken as the first child of the title's parent, so the layout has to
        // keep it in that place.
        View back = ((ViewGroup) opened.findViewById(R.id.nav_title).getParent()).getChildAt(0);
        assertEquals("返回", texts(back).get(0));
        back.performClick();
        // The back control finishes the opened screen.
        assertTrue(opened.isFinishing());
    }
}
