/*
 * Displays the web page whose address arrives in the "url" intent extra inside this app's WebView.
 * Links the page follows stay in the same view, a progress bar tracks each load, and the back key
 * walks back through the page history before it closes the screen.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taltanix.daijia.consumer.tcyjclient.R;

/*
 * 
 * 自定义浏览器  内核为webKit
 */
public class WebViewActivity extends Activity {
	private WebView view;
	private ProgressBar progressbar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);//标题栏进度
		setContentView(R.layout.activity_web_view);
		// 获取webview的引用
		view = (WebView) findViewById(R.id.webview);
		
		// 获取Intent携带的url参数并加载
		Intent intent = getIntent();
		view.getSettings().setAllowFileAccess(false);
		view.loadUrl(intent.getStringExtra("url"));
		
		// 处理js事件
		view.getSettings().setJavaScriptEnabled(true);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);

		//替代默认浏览器 直接使用这个应用浏览
		view.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps every navigation inside this
				// WebView, so no outside browser is started.
				view.loadUrl(url);
				return true;
			}

		});
		//浏览器加载时的进度条
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressbar.setProgress(progress);
				// A progress of 0 marks a new load and shows the bar again, and 100 hides it.
				// Values in between only move the bar.
				if (progress == 0) {
					progressbar.setVisibility(View.VISIBLE);
				}
				if (progress == 100) {
					progressbar.setVisibility(View.GONE);
				}
			};
		});

		// With LOAD_CACHE_ELSE_NETWORK, any cached copy is used even when it is stale, and the
		// network is used only when no copy exists.
		view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果webview可以往回走
			if (view.canGoBack()) {
				view.goBack();
				return true;
			} else {
				WebViewActivity.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
}
