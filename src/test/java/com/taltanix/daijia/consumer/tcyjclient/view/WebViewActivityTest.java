/*
 * One Robolectric test of WebViewActivity. The screen loads the url extra, keeps the links it
 * follows inside its own WebView, and on the back key steps back through the page history before
 * it closes.
 */
package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlKeepsLinksInsideAndBackStepsThroughHistoryThenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://127.0.0.1/ad/1");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://127.0.0.1/ad/1", shadow.getLastLoadedUrl());

        // true means the client handled the link itself and loaded it in the same WebView, not in
        // another app.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/ad/2"));
        assertEquals("http://127.0.0.1/ad/2", shadow.getLastLoadedUrl());

        // With two history entries the first back press goes back one page. The second finds no
        // page to go back to, so the screen finishes.
        shadow.pushEntryToHistory("http://127.0.0.1/ad/1");
        shadow.pushEntryToHistory("http://127.0.0.1/ad/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
