/*
 * Reads aboutWeb, aboutTel and aboutImage from the "em" preferences once, in onCreate, so a later
 * change shows only on the next visit. A missing key shows empty text and no fetched picture.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;

import org.droidparts.net.image.ImageFetcher;

/**
 * Shows the about values that the settings screen stored from getAppSetting.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Registering lets AppManager.finishAllActivity close this screen along with the rest.
        AppManager.getAppManager().addActivity(this);
        SharedPreferences sp = getMyPreferences();
        ((TextView) findViewById(R.id.web_site)).setText(sp.getString("aboutWeb", ""));
        ((TextView) findViewById(R.id.business_cooperation)).setText(sp.getString("aboutTel", ""));
        String image = sp.getString("aboutImage", "");
        // A blank address skips the fetch, leaving the image view as the layout set it.
        if (StringUtils.isNotBlank(image)) {
            new ImageFetcher(this).attachImage(image, (ImageView) findViewById(R.id.about_us_image));
        }
    }

    public void backAction(View view) {
        finish();
    }
}
