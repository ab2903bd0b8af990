/*
 * Shows the home screen: an auto-scrolling advert pager with one indicator dot per advert, two
 * service buttons, a personal-centre button and the member's round avatar. onCreate shows a
 * loading dialog, starts a five-second watchdog thread and posts the getAppSetting request. A
 * successful reply refills the shared ads list, hands it to AdvAdapter and sends message 0 so the
 * handler rebuilds the dots. Message 1 from the watchdog reports a load failure instead. The ads
 * list and dotViews are shared by the request callback, the handler and the page-change listener,
 * and must hold the same number of entries for onPageSelected to index them.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Ad;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;
import com.taltanix.daijia.consumer.tcyjclient.utils.AutoScrollViewPager;
import com.taltanix.daijia.consumer.tcyjclient.utils.BitmapCache;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.NearDriverFragment;
import com.taltanix.daijia.consumer.tcyjclient.view.fragment.PersonalCenterFragment;
import com.igexin.sdk.PushManager;
import com.litesuits.android.log.Log;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends BaseActivity implements View.OnClickListener {
	/** 显示 dotViews */

	private ImageView[] dotViews = null;
	private AutoScrollViewPager advPager = null;
	/** 设置dotViews的容器 */
	private ViewGroup group;
	private RelativeLayout need_daijia_car;// 我要代驾
	private RelativeLayout need_personal_car;// 我要专车
	/**
	 * Holds the adverts from the latest reply; connect clears and refills this same list and
	 * passes it to AdvAdapter, so the adapter and onPageSelected both read it.
	 */
	private List<Ad> ads;
	private LinearLayout imgPersonal;// 个人中心图片按钮
	private ImageView Hpersonal;// 个人中心图片
	private double customerLat, customerLng;
	/**
	 * Loading dialog shown in onCreate; it is dismissed by a successful reply, by the watchdog's
	 * message 1, or in onDestroy.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		AppManager.getAppManager().addActivity(this);
		dialog = ProgressDialog.show(HomePageActivity.this, null, "加载中...");
		// Watchdog: after 5000 ms, if the dialog is still up (the reply had no 200 status, failed,
		// or has not arrived), sends message 1 so the handler shows the network toast and closes
		// the dialog.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(5000);
					if (dialog.isShowing()) {
						handler.sendEmptyMessage(1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}).start();
		ads = new LinkedList<Ad>();
		// The response callback casts advPager's adapter to AdvAdapter, so advPager and its
		// adapter, assigned further down in this method, must be in place before the reply is
		// handled.
		connect();
		group = (ViewGroup) findViewById(R.id.new_home_page_dll);
		UmengUpdateAgent.setUpdateOnlyWifi(false);// 不仅在wifi下提醒更新
		UmengUpdateAgent.update(this);// 友盟检查更新
		// 个推
		PushManager.getInstance().initialize(
				this.getApplicationContext());
		PushManager.getInstance().setHeartbeatInterval(
				this.getApplicationContext(), 60);
		advPager = (AutoScrollViewPager) findViewById(R.id.new_home_page_adv);
		advPager.startAutoScroll();
		/** 设置间隔的时间 */
		advPager.setInterval(2000);
		/** 设置边模式 */
		advPager.setSlideBorderMode(2);
		advPager.setBorderAnimation(false);
		imgPersonal = (LinearLayout) findViewById(R.id.personalcenter);
		Hpersonal = ((ImageView) findViewById(R.id.Hpersonal));
		// initViewPager installs an AdvAdapter over an empty list, so the pager shows no pages
		// until connect hands it the adverts.
		initViewPager();
		need_daijia_car = (RelativeLayout) findViewById(R.id.need_daijia_car);
		need_personal_car = (RelativeLayout) findViewById(R.id.need_personal_car);
		need_daijia_car.setOnClickListener(this);
		need_personal_car.setOnClickListener(this);
		Log.d("zhouqi", "onCreate");
		// Loads the saved member's avatar, if there is one, into Hpersonal.
		setHpersonalPhoto();
	}

	/**
	 * Posts getAppSetting with no parameters and, on an HTTP 200 reply whose code is 0, rebuilds
	 * the advert list from data.adverList. Other statuses, parse errors and transport exceptions
	 * only print a stack trace; the dialog then stays up until the watchdog closes it.
	 */
	private void connect() {
		String url = HttpSender.getTargetV3URL("getAppSetting");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {

			@Override
			public void onResponse(HttpResponse response) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					dialog.dismiss();
					// Emptying the list first makes each reply replace the adverts rather than
					// append to them.
					if (ads != null)
						ads.clear();
					try {
						String content = IoUtils.readInputStream(response
								.getEntity().getContent());
						JSONObject jo = new JSONObject(content);
						if (jo.optInt("code") == 0) {
							JSONArray listadver = jo.optJSONObject("data")
									.getJSONArray("adverList");
							// Each entry becomes an Ad through Ad.fromJson; an exception here
							// skips the dot message and the adapter update below.
							for (int i = 0; i < listadver.length(); i++) {
								JSONObject jsObject = listadver.getJSONObject(i);
								Ad ad = Ad.fromJson(jsObject, HomePageActivity.this);
								ads.add(ad);
							}
							Message message = new Message();
							message.what = 0;
							// arg1 carries the advert count so the handler builds exactly that
							// many dots.
							message.arg1 = listadver.length();
							handler.sendMessage(message);
							// 每次刷新都重新加载一次广告
							((AdvAdapter) advPager.getAdapter()).setAd(ads);
							((AdvAdapter) advPager.getAdapter())
									.notifyDataSetChanged();
						}

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onExcepiont(Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Bound to the looper of the thread that constructs the activity; returning false lets
	 * Handler.handleMessage run as well, which does nothing here.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d("getChildCount", "case was in");
				// Clears the old dots so a repeated reply does not add a second row.
				group.removeAllViews();
				dotViews = new ImageView[msg.arg1];
				// 循环生成小点图片
				for (int i = 0; i < msg.arg1; i++) {
					ImageView dotView = new ImageView(HomePageActivity.this);
					WindowManager wm = HomePageActivity.this.getWindowManager();
					int width = wm.getDefaultDisplay().getWidth();
					// Sizes come from integer division of the screen width: for a 1080-pixel
					// width, w is 54, so each dot is 27 by 27 pixels with an 18-pixel right
					// margin.
					int w = width / 20;// 屏幕宽度的1/20
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w / 2, w / 2);
					lp.setMargins(0, 0, w / 3, 0);
					dotView.setLayoutParams(lp);
					dotViews[i] = dotView;
					// The first dot starts white to match page 0; onPageSelected moves the white
					// dot afterwards.
					if (i == 0) {
						dotView.setBackgroundResource(R.drawable.new_home_page_white);
					} else {
						dotView.setBackgroundResource(R.drawable.new_home_page_drak);
					}
					group.addView(dotView);
				}
				break;
			case 1:
				Toast.makeText(HomePageActivity.this, "数据加载失败,请检查网络连接", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			default:
				break;
			}

			return false;
		}
	});

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause for the analytics page and session timing.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the dialog also keeps the watchdog from firing on this finished screen.
		dialog.dismiss();
		((AdvAdapter) advPager.getAdapter()).requestQueue.stop();
	}

	/**
	 * Also wires the personal-centre button: a user whose login preference is true goes to
	 * PersonalCenterFragment, others go to LoginActivity, and any exception from starting the
	 * activity is ignored.
	 */
	private void initViewPager() {
		imgPersonal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isLogin = getMyPreferences().getBoolean("login", false);
				try {
					if (isLogin) {
						Intent intent = new Intent(HomePageActivity.this,
								PersonalCenterFragment.class);
						startActivity(intent);
					} else {
						Intent loginIntent = new Intent();
						loginIntent.setClass(HomePageActivity.this,
								LoginActivity.class);
						startActivity(loginIntent);
					}
				} catch (Exception e) {
				}

			}
		});
		// The adapter starts empty and gets its list from connect through setAd.
		advPager.setAdapter(new AdvAdapter(HomePageActivity.this,
				new LinkedList<Ad>()));
		advPager.setCurrentItem(0);
		advPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Turns the selected dot white and all others dark. dotViews must have at least
			// ads.size() entries, and position must be below its length; this holds when both come
			// from the same response.
			@Override
			public void onPageSelected(int position) {
				// 判断dotViews是否为空
				if (dotViews != null) {
					// 循环遍历dotViews
					for (int i = 0; i < ads.size(); i++) {
						// 先修改当前的position--image1的背景
						dotViews[position]
								.setBackgroundResource(R.drawable.new_home_page_white);
						if (position != i) {
							// 循环遍历的（i）的背景都改成灰色
							dotViews[i]
									.setBackgroundResource(R.drawable.new_home_page_drak);
						}

					}
				}
			}
		});

	}

	/**
	 * Pager adapter that shows one full-size ImageView per advert, loaded by URL through Volley,
	 * and opens the advert's link in WebViewActivity on tap. setAd only swaps the list reference,
	 * so notifyDataSetChanged must follow for the pager to see the new count.
	 */
	class AdvAdapter extends PagerAdapter {

		private Context context;
		private ImageLoader imageLoader;
		private RequestQueue requestQueue;

		/**
		 * Each adapter builds its own Volley request queue, stopped when the activity is
		 * destroyed, and in-memory BitmapCache.
		 */
		public AdvAdapter(Context context, List<Ad> adItems) {
			this.context = context;
			requestQueue = Volley.newRequestQueue(context);
			imageLoader = new ImageLoader(requestQueue, new BitmapCache());
			this.adItems = adItems;
		}

		private List<Ad> adItems;

		public void setAd(List<Ad> ads) {
			this.adItems = ads;
		}

		/**
		 * Removes the page view; the object returned by instantiateItem is that view itself, which
		 * isViewFromObject relies on.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Page count follows the current list, so it is zero before the first reply.
			return adItems.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			final ImageView adsImg = new ImageView(context);
			// The image URL is used as the view tag. The load callback sets the bitmap on this
			// page's own view, as two ads may share one image URL.
			adsImg.setTag(adItems.get(position).getImage());
			// 根据每一张图片的Url获取每一张图片
			imageLoader.get(adItems.get(position).getImage(),
					new ImageLoader.ImageListener() {

						// Load errors are ignored, leaving the page without an image.
						@Override
						public void onErrorResponse(VolleyError error) {
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							// Volley's ImageLoader first calls back with a null bitmap when the
							// image is not cached, then again once it arrives, so null is skipped.
							Bitmap bitmap = response.getBitmap();
							if (bitmap != null) {
								adsImg.setImageBitmap(bitmap);
							}

						}
					});
				adsImg.setOnClickListener(new View.OnClickListener() {
					// 设置每一个图片的点击事件
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// position is captured when the page is built, so a tap reads the link of
						// the advert at that index in the list held at tap time.
						String url = adItems.get(position).getUrl();
						intent.setClass(HomePageActivity.this,WebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);

					}
				});
				// FIT_XY stretches the ad to fill the page regardless of aspect ratio.
				adsImg.setScaleType(ImageView.ScaleType.FIT_XY);
				view.addView(adsImg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return adsImg;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Set by the first back press and reset by a Timer thread 500 ms later.
	 */
	private boolean isExit = false;// 判断是否退出

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A back press within 500 ms of the previous one finishes the activity and ends the
		// process with System.exit(0); a slower one only shows the hint again. All keys, back
		// included, return false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (!isExit) {
				isExit = true;
				ToastUtil.showMessage(this, "再按一次退出程序");
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {

					@Override
					public void run() {
						isExit = false;
					}
				}, 500);
			} else {
				finish();
				System.exit(0);
			}

		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Both buttons open NearDriverFragment with a different title and the same customerLat and
		// customerLng extras.
		switch (v.getId()) {
		case R.id.need_daijia_car:
			Intent intent = new Intent(HomePageActivity.this,
					NearDriverFragment.class);
			intent.putExtra("title", "我要代驾");
			Log.d("customlatlng", customerLat + "----" + customerLng);
			intent.putExtra("customerLat", customerLat);
			intent.putExtra("customerLng", customerLng);
			startActivity(intent);
			break;
		case R.id.need_personal_car:
			Intent intent2 = new Intent(HomePageActivity.this,
					NearDriverFragment.class);
			intent2.putExtra("title", "我要专车");
			intent2.putExtra("customerLat", customerLat);
			intent2.putExtra("customerLng", customerLng);

			startActivity(intent2);
			break;
		}
	}

	/**
	 * 设置个人中心图片
	 * */
	private void setHpersonalPhoto() {
		// Looks up the member by the stored memberID (0 when unset) in the local database. When
		// its memberHead is present and not the string "null", that image is fetched and shown
		// cropped round.
		Long memberId = getMyPreferences().getLong("memberID", 0L);
		if (getMyPreferences() != null) {
			MemberEntityMananger memberEntityMananger = new MemberEntityMananger(
					this);
			Member member = memberEntityMananger.findOne(memberId);
			ImageFetcher imageFetcher = new ImageFetcher(this);
			if (member != null) {
				if (member.memberHead != null
						&& !"null".equals(member.memberHead)) {
					imageFetcher.attachImage(member.memberHead, Hpersonal,
							null, 0, new ImageFetchListener() {

								@Override
								public void onFetchProgressChanged(
										ImageView imageView, String imgUrl,
										int kBTotal, int kBReceived) {
								}

								@Override
								public void onFetchFailed(
										ImageView imageView, String imgUrl, Exception e) {
								}

								@Override
								public void onFetchCompleted(
										ImageView imageView, String imgUrl, Bitmap bm) {
									// The round crop replaces the image ImageFetcher attached; the
									// progress, failure and added events do nothing.
									Bitmap croppedRoundBitmap = Utils
											.getCroppedRoundBitmap(bm, 45);
									Hpersonal.setImageBitmap(croppedRoundBitmap);
								}

								@Override
								public void onFetchAdded(ImageView imageView, String imgUrl) {
								}
							});
				}
			}

		}
	}

}
