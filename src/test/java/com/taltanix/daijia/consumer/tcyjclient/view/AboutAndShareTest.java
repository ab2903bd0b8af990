/*
 * Opens the settings screen and waits until it has stored the backend's app settings in the "em"
 * shared preferences. It then taps a row and builds whichever screen the started intent names. The
 * About and Recommend screens are checked to show those stored values, so both tests depend on the
 * settings screen writing before the tap.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.AboutUsActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.RecommendFriendsActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.SetUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAndShareTest extends AppTestSupport {

    /** Opens the settings, lets its getAppSetting store the values, then taps the row. */
    private static Activity openFromSettings(int row, Class<? extends Activity> screen) throws Exception {
        final Activity settings = Robolectric.buildActivity(SetUpFragment.class).setup().get();
        // The shareURL key marks that the settings reply has been written; tapping earlier could
        // open a screen reading empty preferences.
        waitFor(() -> settings.getSharedPreferences("em", 0).contains("shareURL"));
        settings.findViewById(row).performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back and the target is built by hand from it.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void aboutUsShowsTheStoredWebSiteTelAndImage() throws Exception {
        final Activity about = openFromSettings(R.id.about_us, AboutUsActivity.class);
        assertEquals("http://127.0.0.1/about", text(about, R.id.web_site));
        assertEquals("0571-88880000", text(about, R.id.business_cooperation));
        final ImageView image = (ImageView) about.findViewById(R.id.about_us_image);
        // The stored image URL points at this run's test backend, so the expected value is built
        // from server.baseUrl().
        assertEquals(server.baseUrl() + "/image/about_logo.png",
                about.getSharedPreferences("em", 0).getString("aboutImage", null));
        // the placeholder from the layout is replaced by the fetched picture
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
    }

    @Test
    public void recommendFriendsSharesTheStoredTitleTextAndLink() throws Exception {
        Activity share = openFromSettings(R.id.share_friends, RecommendFriendsActivity.class);
        assertEquals("安心代驾，一键叫车", text(share, R.id.share_title));
        assertEquals("代驾、专车随叫随到，扫码注册即享优惠", text(share, R.id.share_content));

        // R.id.share_friends names both the settings row and this screen's button; here it is
        // looked up on the share screen, where it starts a chooser.
        share.findViewById(R.id.share_friends).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT. Its text is the stored content,
        // a space, then the stored link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("代驾、专车随叫随到，扫码注册即享优惠 http://127.0.0.1/share", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
