/*
 * Robolectric tests for the personal data screens. The first test follows the app's own path: the
 * personal center's photo opens the personal data screen, whose edit item opens
 * YourRespectfulNameActivity. Each screen is built from the intent the previous one started. After
 * a new name and gender are saved, the earlier screens are restarted to show they pick up the
 * changed member. The second test checks that a blank name only raises an alert.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ThePersonalDataActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.YourRespectfulNameActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.PersonalCenterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThePersonalDataActivityTest extends AppTestSupport {

    @Test
    public void personalDataShowsTheMemberAndANewNameReachesTheBackend() throws Exception {
        loggedIn();
        ActivityController<PersonalCenterFragment> centerController =
                Robolectric.buildActivity(PersonalCenterFragment.class).setup();
        final Activity center = centerController.get();
        waitFor(() -> "张三".equals(text(center, R.id.personal_name_item)));

        center.findViewById(R.id.personal_photo).performClick();
        ActivityController<ThePersonalDataActivity> dataController = Robolectric.buildActivity(
                ThePersonalDataActivity.class, shadowOf(center).getNextStartedActivity()).setup();
        Activity data = dataController.get();
        // The center is stopped while the data screen is on top, so its later restart is what has
        // to load the changed member.
        centerController.pause().stop();
        assertEquals("张三", text(data, R.id.personal_name));
        assertEquals("先生", text(data, R.id.personal_gender));
        assertEquals(PHONE, text(data, R.id.personal_date_phone));

        final Activity name = open(data, R.id.edit_the_information, YourRespectfulNameActivity.class);
        assertEquals("张三", text(name, R.id.respectful_name));
        ((EditText) name.findViewById(R.id.respectful_name)).setText("李四");
        // personal_name_ms selects the other gender, so after saving, the gender shows as 女士
        // instead of 先生.
        name.findViewById(R.id.personal_name_ms).performClick();
        name.findViewById(R.id.save_respectful_name).performClick();
        // Saving does not finish the screen at once, so the test waits until it is finishing.
        waitFor(name::isFinishing);

        // Back on the personal data, the stored member holds the new name and gender.
        dataController.pause().stop().restart().resume();
        assertEquals("李四", text(data, R.id.personal_name));
        assertEquals("女士", text(data, R.id.personal_gender));

        centerController.restart().resume();
        // Unlike the data screen above, which shows the new name right after restart, the center
        // only gets it after a wait.
        waitFor(() -> "李四".equals(text(center, R.id.personal_name_item)));
        assertEquals("女士", text(center, R.id.personal_gender_item));
    }

    @Test
    public void aBlankNameGetsTheAlertAndIsNotPosted() throws Exception {
        loggedIn();
        Activity name = Robolectric.buildActivity(YourRespectfulNameActivity.class).setup().get();
        ((EditText) name.findViewById(R.id.respectful_name)).setText("   ");
        // A name of only spaces counts as blank.
        name.findViewById(R.id.save_respectful_name).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must be a plain alert, not a progress dialog, and the only dialog shown, so no
        // save was started.
        assertFalse(alert instanceof ProgressDialog);
        assertEquals("请输入您的称谓", shadowOf(alert).getMessage().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(name.isFinishing());
    }

    /**
     * Clicks the view, checks that it started the given screen and builds that screen from the
     * started intent.
     */
    private static Activity open(Activity from, int view, Class<? extends Activity> screen) {
        from.findViewById(view).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }
}
