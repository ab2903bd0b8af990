/*
 * Loads one photo of the Driver passed in the intent into the large image view, using droidparts'
 * ImageFetcher. The order_type extra decides whether the photo is the driver's head or the car.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;

import org.droidparts.net.image.ImageFetcher;

/**
 * Shows the driver's head photo (我要代驾) or the car photo (我要专车) full size.
 */
public class ImageShowerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageshower);
        AppManager.getAppManager().addActivity(this);
        Driver driver = (Driver) getIntent().getSerializableExtra("driver");
        // Only an exact 我要代驾 selects driverHead. Any other value, and a missing extra, selects
        // carPhoto.
        String url = "我要代驾".equals(getIntent().getStringExtra("order_type")) ? driver.driverHead : driver.carPhoto;
        // A null URL leaves the image view as the layout defines it. Nothing is fetched.
        if (url != null) {
            new ImageFetcher(this).attachImage(url, (ImageView) findViewById(R.id.headimg_big));
        }
    }
}
