/*
 * Settings screen that links each row to another screen, dials the hotline, checks for an app
 * update or logs out. onStart shows the app version and, for a logged-in user, picks a hotline
 * number from the locally stored tel rows. Each onResume posts getAppSetting, which replaces those
 * stored rows and saves about and share texts into preferences. onStart runs before onResume, so
 * newly fetched rows appear only the next time the screen starts. A pause counter shared by
 * onPause and the request callbacks stops retries once the screen has paused.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.AppTelsInfo;
import com.taltanix.daijia.consumer.tcyjclient.db.AppTelsInfoENtityManager;
import com.taltanix.daijia.consumer.tcyjclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.AboutUsActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.DaijiaAgreementActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.FeedbackActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.RecommendFriendsActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ServicePriceActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TwoDimensionCodeActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置页面
 */
@SuppressLint("CommitPrefEdits")
public class SetUpFragment extends BaseFragmentActivity implements View.OnClickListener {

	private TextView versions_code;
	private TextView service_phone;
	/**
	 * Local store of hotline rows: getAppSetting replaces its contents and onStart reads them to
	 * choose the number shown.
	 */
	private AppTelsInfoENtityManager appTelsInfoENtityManager;
	/**
	 * Replaced by findAll on every onStart, so the initial empty list lasts only until the first
	 * start.
	 */
	private List<AppTelsInfo> appTelsInfos =new ArrayList<AppTelsInfo>();
	/**
	 * Scratch reference shared by the onStart search loops; after a search it holds the last row
	 * inspected, whether it matched or not.
	 */
	private AppTelsInfo  appTelsInfo;
	/**
	 * Counts the pauses; a retry goes out only while the screen has not paused since its request
	 * began, and onResume requests again.
	 */
	private volatile int pauses;
	public static SetUpFragment newInstance() {
		return new SetUpFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_up_fragment);
		AppManager.getAppManager().addActivity(this);
		// Must exist before onStart reads rows and before onResume's request writes them;
		// registering with AppManager above lets the exit dialog close this screen along with the
		// others.
		appTelsInfoENtityManager=new AppTelsInfoENtityManager(this);
		findViewById(R.id.service_price).setOnClickListener(this); 	//服务价格
		findViewById(R.id.share_friends).setOnClickListener(this); 	//分享好友
		findViewById(R.id.feedback).setOnClickListener(this); 		//意见反馈
		findViewById(R.id.about_us).setOnClickListener(this);       //关于我们
		findViewById(R.id.driving_agreement).setOnClickListener(this);  //代驾协议
		findViewById(R.id.service_hotline).setOnClickListener(this);   //客服热线
		findViewById(R.id.two_dimension_code).setOnClickListener(this);  //二维码
		findViewById(R.id.new_versions).setOnClickListener(this);    //检测更新
		findViewById(R.id.exit).setOnClickListener(this); 	         //退出系统
		versions_code = (TextView)findViewById(R.id.versions_code);   //版本号
		service_phone=(TextView) findViewById(R.id.service_phone);	  //客服热线
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart is already on the main thread, so runOnUiThread runs this block at once instead
		// of queueing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				versions_code.setText(getVersionName());
				SharedPreferences sharedPreferences =getMyPreferences();
				Long   companyID=sharedPreferences.getLong("companyID",0);//公司的id
				String customerCity=sharedPreferences.getString("city","");
				boolean  isLogin=sharedPreferences.getBoolean("login", false);
				appTelsInfos =appTelsInfoENtityManager.findAll();
				Log.d("datadata","companyId---"+companyID);
				// The hotline is filled only when logged in; otherwise service_phone keeps
				// whatever text it already had.
				if (isLogin) {
					String tel="";
					if (StringUtils.isBlank("")) {
						// Up to four passes run, each only while tel is still blank and each
						// skipping rows with a null tel: same city and company, then the city's
						// main row, then the city's non-main row, then any main row. Example: with
						// city A and company 5 and rows [A/7/main "111", A/5/non-main "222"], the
						// first pass returns "222"; with company 9 it finds nothing and the second
						// pass returns "111".
						for(int i=0;i<appTelsInfos.size();i++){
							appTelsInfo= appTelsInfos.get(i);
							if (appTelsInfo.city.equals(customerCity)&&companyID==(appTelsInfo.companyID)) {
								if(appTelsInfo.tel!=null){
									tel=appTelsInfo.tel;
									break;
								}
							}
						}
						if (StringUtils.isBlank(tel)) {
							for(int i=0;i<appTelsInfos.size();i++){
								appTelsInfo= appTelsInfos.get(i);
								if (appTelsInfo.city.equals(customerCity)&&appTelsInfo.isMain) {
									if(appTelsInfo.tel!=null){
										tel=appTelsInfo.tel;
										break;
									}
								}
							}
						}
						if (StringUtils.isBlank(tel)) {
							for(int i=0;i<appTelsInfos.size();i++){
								appTelsInfo= appTelsInfos.get(i);
								if (appTelsInfo.city.equals(customerCity)&&appTelsInfo.isMain==false) {
									if(appTelsInfo.tel!=null){
										tel=appTelsInfo.tel;
										break;
									}
								}
							}
						}

					}else{
						if (appTelsInfo.tel != null) {
							tel=appTelsInfo.tel;
						}
					}
					if (StringUtils.isBlank(tel)) {
						for(int i=0;i<appTelsInfos.size();i++){
							appTelsInfo= appTelsInfos.get(i);
							if (appTelsInfo.isMain) {
								if(appTelsInfo.tel!=null){
									tel=appTelsInfo.tel;
									break;
								}
							}
						}
					}
					// If no pass finds a number, the field is set to tel's starting value.
					service_phone.setText(tel);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Rows are dispatched by view id; most open a screen, while hotline, update and exit act
		// in place.
		int id = v.getId();
		if (id == R.id.feedback) {          //意见反馈
			Intent feedbackIntent = new Intent(this,
					FeedbackActivity.class);
			startActivity(feedbackIntent);
		} else if (id == R.id.share_friends) {              //分享好友
			Intent shareIntent = new Intent(this,
					RecommendFriendsActivity.class);
			startActivity(shareIntent);
		} else if (id == R.id.service_price) {               //服务价格
			Intent priceIntent = new Intent(this,
					ServicePriceActivity.class);
			startActivity(priceIntent);
		} else if (id == R.id.about_us) {                    //关于我们
			Intent  aboutIntent=new Intent(this, AboutUsActivity.class);
			startActivity(aboutIntent);
		}else if (id == R.id.driving_agreement) {            //代驾协议
			Intent  daijiaAgreementIntent=new Intent(this, DaijiaAgreementActivity.class);
			startActivity(daijiaAgreementIntent);
		}else if (id == R.id.service_hotline) {             //客服热线
			// Dials whatever onStart put in service_phone, so the number shown is the number
			// called.
			Utils.call(SetUpFragment.this, service_phone.getText().toString());
		}else if (id == R.id.two_dimension_code) {            //二维码
			Intent intent = new Intent();
			intent.setClass(this, TwoDimensionCodeActivity.class);
			startActivity(intent);
		}else if (id == R.id.new_versions) {            //检测新版本
			UmengUpdateAgent.setUpdateOnlyWifi(false); // 在非Wi-Fi网络下也进行更新提醒
			UmengUpdateAgent.forceUpdate(this);
			// The listener is registered before the check starts at update(this) at the end of
			// this branch.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					Activity activity = SetUpFragment.this ;
					// Statuses other than 0, 1 and 3 fall through the switch with no message.
					switch (updateStatus) {
					case 0: // has update
						if (activity != null) {
							UmengUpdateAgent.showUpdateDialog(SetUpFragment.this, updateInfo);
						}
						break;
					case 1: // has no update
						if (activity != null) {
							Toast.makeText(activity, "您使用的是最新版本，不需要更新",
									Toast.LENGTH_SHORT).show();
						}
						break;
					case 3: // time out
						if (activity != null) {
							Toast.makeText(activity, "请求超时，请稍后再试",
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			});
			UmengUpdateAgent.update(this);  //检查更新
		}else if (id == R.id.exit) {            //退出系统
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle("信息提示").setMessage("确定要退出系统吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing login stops onStart from filling the hotline;
							// finishAllActivity then closes every screen registered with
							// AppManager, this one included since onCreate registered it.
							SharedPreferences.Editor editor = getPreferencesEditor();
							editor.putBoolean("login", false);
							editor.putBoolean("isAgreed", false);
							ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
							AppManager.getAppManager().finishAllActivity();	
						}
					})
					.setNeutralButton("取消", new DialogInterface.OnClickListener() {
						// Cancel does nothing more, because AlertDialog dismisses itself on any
						// button press.
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			dialog.show();
		}
	}

	/**
	 * 获取程序的版本名
	 */
	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名，0代表是获取版本信息
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packInfo.versionName;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
		// A fresh request on every resume, so returning to the screen refreshes the stored
		// settings.
		getAppSetting();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
		// Each pending retry compares this count with the value captured when its request began.
		// Example: a request starts with pauses at 2, the user leaves and the count becomes 3, so
		// the retry sees 2 != 3 and stops; the next onResume starts a new request that captures 3.
		pauses++;
	}
	/**
	 * 点击back按钮关闭
	 */
	public void backAction(View v) {
		finish();
	}
	/**
	 * 获取应用设置，失败时1秒后重试（页面暂停后不再重试）
	 */
	private void getAppSetting(){
		// Snapshot compared by both retry paths; it must be read before any request is sent.
		final int pause = pauses;
		SharedPreferences preferences =getMyPreferences();
		Long    companyID    =preferences.getLong("companyID",0); 	    //公司id
		// Stored as float and widened to double, with -1 when no location was saved; sent below as
		// text such as "-1.0".
		double  lat =preferences.getFloat("lat", -1);	    //纬度
		double  lng =preferences.getFloat("lng", -1);       //经度
		String url = HttpSender.getTargetV3URL("getAppSetting");
		List<NameValuePair> pairList = new LinkedList<NameValuePair>();
		pairList.add(new BasicNameValuePair("acKey", ""));
		pairList.add(new BasicNameValuePair("longitude",""+lng));
		pairList.add(new BasicNameValuePair("latitude", ""+lat));
		// Sent as "0" when no company id was saved.
		pairList.add(new BasicNameValuePair("companyId", ""+companyID));
		HttpSender.me().httpPost(url,pairList,new HttpSender.HttpCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				//状态为200,请求成功
				int statusCode = response.getStatusLine().getStatusCode();
				try {
					// A non-200 status saves nothing and schedules no retry. optInt gives 0 when
					// "code" is absent, so such a body is treated as success.
					if (statusCode == 200){
						String content = IoUtils.readInputStream(response.getEntity().getContent());  
						JSONObject jo = new JSONObject(content);
						if (jo.optInt("code") == 0) {
							// getJSONObject and getJSONArray throw if share, about or tels is
							// missing, and a missing data object fails here too; the catch below
							// then skips every save.
							JSONObject shareMessage = jo.optJSONObject("data").getJSONObject("share");
							JSONObject aboutMessage=jo.optJSONObject("data").getJSONObject("about");
							JSONArray telsMessage	=jo.optJSONObject("data").getJSONArray("tels");

							//有新数据时才删除相应的数据
							if (telsMessage.length() > 0) appTelsInfoENtityManager.delete().execute();
							//保存相应的数据
							if (telsMessage != null && telsMessage.length() > 0) {
								for (int i = 0; i < telsMessage.length(); i++) {
									JSONObject  jsonObject =telsMessage.optJSONObject(i);
									AppTelsInfo  appTelsInfo =AppTelsInfo.fromJson(jsonObject,SetUpFragment.this);
									if (appTelsInfo!= null) {
										appTelsInfoENtityManager.create(appTelsInfo);
									}
								}
							}else{
								// An empty tels array keeps the stored rows and triggers another
								// request one second later, without holding up the main thread.
								// The about and share values of this response are still saved
								// below.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (pause == pauses) getAppSetting();
									}
								}, 1000);
							}

							//关于我们
							String aboutImage 	=aboutMessage.optString("image");
							String aboutWeb  	=aboutMessage.optString("web");
							String aboutTel   	=aboutMessage.optString("tel");

							//分享
							String shareContent =shareMessage.optString("content");
							String shareImage 	=shareMessage.optString("image");
							String shareTitle  	=shareMessage.optString("title");
							String shareURL		=shareMessage.optString("shareURL");

							// The about and share values are written whether or not tels was
							// empty, and are committed through the adapter rather than directly.
							SharedPreferences.Editor editor = getPreferencesEditor();
							editor.putString("aboutImage",aboutImage);
							editor.putString("aboutWeb",aboutWeb);
							editor.putString("aboutTel",aboutTel);
							editor.putString("shareContent",shareContent);
							editor.putString("shareImage",shareImage);
							editor.putString("shareTitle",shareTitle);
							editor.putString("shareURL",shareURL);
							ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

						} 
					}
				} catch (Exception e) {
					// If the failure comes after the empty-tels retry was posted, that retry still
					// runs; otherwise no retry follows a parse or storage error.
					e.printStackTrace();
				}
			}

			@Override
			public void onExcepiont(Exception ex) {
				try {
					// A transport failure waits one second on the thread running this callback,
					// then requests again under the same pause check.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (pause == pauses) getAppSetting();
			}
		});
	}
}
