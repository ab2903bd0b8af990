/*
 * Turns a typed address into coordinates with the Baidu GeoCoder and returns them to the calling
 * activity. The search click starts an asynchronous geocode within the stored city.
 * onGetGeoCodeResult later sends back lat, lng and the typed address with RESULT_OK, or shows a
 * toast and keeps the screen open. The GeoCoder lives from onCreate to onDestroy.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;

/**
 * Finds a typed address with the geocoder and returns it to the caller as lat, lng and address.
 */
public class ManuallyLocateActivity extends BaseActivity implements OnGetGeoCoderResultListener {

    private EditText searchKey;
    private GeoCoder geoCoder;
    /**
     * Kept from the click because the geocoder result arrives later. The text returned is what the
     * user typed, not an address from the geocoder.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manually_locates);
        AppManager.getAppManager().addActivity(this);
        searchKey = (EditText) findViewById(R.id.et_search_key);
        // A single GeoCoder serves every search on this screen and is released in onDestroy.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        findViewById(R.id.location_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                address = StringUtils.trimToEmpty(searchKey.getText().toString());
                if (StringUtils.isBlank(address)) {
                    Toast.makeText(ManuallyLocateActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
                } else {
                    // The city comes from the "city" preference and is empty if it was never
                    // stored.
                    String city = getMyPreferences().getString("city", "");
                    geoCoder.geocode(new GeoCodeOption().city(city).address(address));
                }
            }
        });
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // A null result or any error code keeps the screen open, so the user can edit the text and
        // search again.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "未找到该地址", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // latitude and longitude are doubles, so the caller must read these extras as doubles.
        data.putExtra("lat", result.getLocation().latitude);
        data.putExtra("lng", result.getLocation().longitude);
        data.putExtra("address", address);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }

    @Override
    protected void onDestroy() {
        // Releases the geocoder before the activity itself is torn down.
        geoCoder.destroy();
        super.onDestroy();
    }

    public void backAction(View view) {
        finish();
    }
}
