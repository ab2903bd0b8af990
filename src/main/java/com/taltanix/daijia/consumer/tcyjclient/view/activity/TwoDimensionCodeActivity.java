/*
 * Shows the current member's QR code page by loading the getQrCode server URL, with the member ID
 * appended, into a WebView; the back button only finishes the screen.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.litesuits.android.log.Log;

public class TwoDimensionCodeActivity extends Activity {
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        setContentView(R.layout.activity_two_dimension_code);
        webView = (WebView) findViewById(R.id.webView);
        initView();

    }
    private void initView(){
        SharedPreferences sp = getSharedPreferences("em", Context.MODE_PRIVATE);
        // The ID comes from the em preferences file; with none stored it defaults to 0 and the URL
        // ends in /0.
        Long memberID = sp.getLong("memberID",0);
        String url = HttpSender.getTargetV3URL("getQrCode") + "/" + memberID;
        Log.d("urltwo",url);
        webView.loadUrl(url);
        // JavaScript is switched on only after loadUrl has been called.
        webView.getSettings().setJavaScriptEnabled(true);

    }
    public void backAction(View view) {
        finish();
    }
}
