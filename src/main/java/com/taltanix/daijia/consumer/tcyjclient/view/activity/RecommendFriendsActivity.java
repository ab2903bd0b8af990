/*
 * Reads the share title, text and link from preferences once in onCreate. It shows the title and
 * text, and hands all three to Android's share chooser when the user taps share.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;

/**
 * Shows the share title and text that the settings screen stored, and shares them with the share
 * link through Android's send intent.
 */
public class RecommendFriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_friends);
        AppManager.getAppManager().addActivity(this);
        // Each key defaults to an empty string, so the screen still opens when nothing has been
        // stored.
        SharedPreferences sp = getMyPreferences();
        final String title = sp.getString("shareTitle", "");
        final String content = sp.getString("shareContent", "");
        final String url = sp.getString("shareURL", "");
        ((TextView) findViewById(R.id.share_title)).setText(title);
        ((TextView) findViewById(R.id.share_content)).setText(content);
        findViewById(R.id.share_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                send.putExtra(Intent.EXTRA_TEXT, content + " " + url);
                // The chooser lets the user pick the app and shows 分享到 as its title.
                startActivity(Intent.createChooser(send, "分享到"));
            }
        });
    }

    public void backAction(View view) {
        finish();
    }
}
