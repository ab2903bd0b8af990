/*
 * Shows the member's profile summary and a menu whose items each start another screen. Every
 * onStart posts a signed "memberInfo" request. A successful reply replaces the local member table
 * and sends message 1 to the handler. The handler then reads the local record again and fills the
 * name, gender, type icon, balance, coupons and avatar. A transport failure retries the request
 * after one second, but only while the stop counter still equals the value captured when the
 * request was sent.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.Utils;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ActiveMessageActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HistoryOrderActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.InvoiceApplyActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.MyAccountActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.MyCouponListActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.RechargeActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.ThePersonalDataActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.VipApplicationActivity;
import com.litesuits.android.log.Log;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

public class PersonalCenterFragment extends BaseFragmentActivity implements View.OnClickListener {

	private LinearLayout myAccount;
	private LinearLayout myCoupons;
	private LinearLayout currentOrder;
	private LinearLayout historyOrder;
	private LinearLayout vipApplication;
	private LinearLayout recharge;
	private LinearLayout activceMessage;
	private LinearLayout setup;
	private LinearLayout invoices;

	private ImageView personalPhoto;
	private ImageView personalType;

	private TextView personalName;
	private TextView personalPaytype;
	private TextView balance;
	private TextView coupons;
	private TextView genderTextView;

	private Member member;
	private MemberEntityMananger memberEntityMananger;

	private ImageFetcher imageFetcher;

	/**
	 * Counts the stops; a failed load retries only while the screen has not stopped since it
	 * began, and onStart loads again.
	 */
	private volatile int stops;

	/**
	 * The handler is created while the activity is being built on the main thread, so
	 * handleMessage runs there and can touch views even when the HTTP callback that posts to it
	 * does not.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			switch (message.what) {

			case 1:
				
				SharedPreferences sharedPreferences = getMyPreferences();
				if (sharedPreferences != null) {
					// The record shown is the one for the saved preference ID (default 0), not the
					// ID in the reply itself.
					Long memberId = sharedPreferences.getLong("memberID", 0);

					member = memberEntityMananger.findOne(memberId);
					if (member != null) {
						// 头像
						if (member.memberHead != null && !"null".equals(member.memberHead)) {
							// The fetched image is replaced with a round crop from Utils before it
							// is shown. A failed fetch leaves the view's current image.
							imageFetcher.attachImage(member.memberHead, personalPhoto, null, 0, new ImageFetchListener() {

								@Override
								public void onFetchProgressChanged(ImageView imageView, String imgUrl, int kBTotal, int kBReceived) {
								}

								@Override
								public void onFetchFailed(ImageView imageView, String imgUrl, Exception e) {

								}

								@Override
								public void onFetchCompleted(ImageView imageView, String imgUrl, Bitmap bm) {

									Bitmap roundImage = Utils.getCroppedRoundBitmap(bm, 65);
									personalPhoto.setImageBitmap(roundImage);
								}

								@Override
								public void onFetchAdded(ImageView imageView, String imgUrl) {
								}
							});
						}

						// 签单用户
						if (member.memberCanSign == true) {
							personalPaytype.setText("(签单用户)");
						}

						// 等级图标显示
						if (member.memberType.equals("个人用户")) {
							personalType.setImageResource(R.drawable.personal_hy);
						} else if (member.memberType.equals("VIP用户")) {
							personalType.setImageResource(R.drawable.personal_vip);
						} else if (member.memberType.equals("企业用户")) {
							personalType.setImageResource(R.drawable.personal_qy);
						}

						// 用户姓名
						if (member.memberName != null && !"null".equals(member.memberName)) {
							personalName.setText(member.memberName);
						} else {
							personalName.setText("");
						}

						// 用户性别
						if (member.memberGender != null && !"null".equals(member.memberGender)) {
							genderTextView.setText(member.memberGender);
						} else {
							genderTextView.setText("");
						}

						// 余额
						if (member.memberBalance != null && !"null".equals(member.memberBalance)) {
							// For example, a stored balance of "12.5" displays as "余额  :12.5".
							// When the balance is missing, the text is "余额  :0.0 " with a trailing
							// space.
							balance.setText("余额 " + " :" + member.memberBalance);
						} else {
							balance.setText("余额 " + " :" + 0.0 + " ");
						}

						// 优惠券
						if (member.memberCoupon != null && !"null".equals(member.memberCoupon)) {
							coupons.setText("优惠券 " + " :" + member.memberCoupon);
						} else {
							coupons.setText("优惠券 " + " :" + 0.0 + " ");
						}
					}
				}
				break;
			}

			return false;
		}
	});

	public static PersonalCenterFragment newInstance() {

		return new PersonalCenterFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_center_fragment);
		AppManager.getAppManager().addActivity(this);
		memberEntityMananger = new MemberEntityMananger(this);

		// 个人头像
		personalPhoto = (ImageView) findViewById(R.id.personal_photo);
		personalPhoto.setOnClickListener(this);

		// 个人类型
		personalType = (ImageView) findViewById(R.id.personal_type);

		// 个人--姓名
		personalName = (TextView) findViewById(R.id.personal_name_item);

		// 个人--付款类型
		personalPaytype = (TextView) findViewById(R.id.personal_paytype);

		// 个人--余额
		balance = (TextView) findViewById(R.id.personal_balance);

		// 个人--优惠券
		coupons = (TextView) findViewById(R.id.personal_coupons);

		// 个人--性别
		genderTextView = (TextView) findViewById(R.id.personal_gender_item);

		// The fetcher is bound to this activity and is reused for every avatar load.
		imageFetcher = new ImageFetcher(this);

		// 我的账号
		myAccount = (LinearLayout) findViewById(R.id.item_my_account);
		myAccount.setOnClickListener(this);

		// 我的优惠券
		myCoupons = (LinearLayout) findViewById(R.id.item_my_coupon);
		myCoupons.setOnClickListener(this);

		// 当前订单
		currentOrder = (LinearLayout) findViewById(R.id.item_current_order);
		currentOrder.setOnClickListener(this);

		// 历史订单
		historyOrder = (LinearLayout) findViewById(R.id.item_history_order);
		historyOrder.setOnClickListener(this);

		// 申请vip
		vipApplication = (LinearLayout) findViewById(R.id.item_vip_application);
		vipApplication.setOnClickListener(this);

		// 我要充值
		recharge = (LinearLayout) findViewById(R.id.item_recharge);
		recharge.setOnClickListener(this);

		// 活动消息
		activceMessage = (LinearLayout) findViewById(R.id.item_activce_message);
		activceMessage.setOnClickListener(this);

		// 设置
		setup = (LinearLayout) findViewById(R.id.item_set_up);
		setup.setOnClickListener(this);
		invoices=(LinearLayout)findViewById(R.id.item_apply_invoice);
		invoices.setOnClickListener(this);
	}

	@Override
	public void onStart() {

		super.onStart();

		// 从服务器加载用户信息
		onLoadMemberInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any request in flight that captured the older count will see the mismatch and not retry.
		stops++;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// 个人头像
		case R.id.personal_photo:
			Intent personalDataIntent = new Intent(this,ThePersonalDataActivity.class);
			startActivity(personalDataIntent);
			break;

		// 我的账户
		case R.id.item_my_account:
			Intent myAccountIntent = new Intent(this,MyAccountActivity.class);
			startActivity(myAccountIntent);
			break;

		// 我的优惠券
		case R.id.item_my_coupon:
			Intent myCouponIntent = new Intent(this,MyCouponListActivity.class);
			startActivity(myCouponIntent);
			break;
		//申请发票
		case R.id.item_apply_invoice:
			Intent intentapply=new Intent(this,InvoiceApplyActivity.class);
			startActivity(intentapply);
			
			break;
		// vip申请
		case R.id.item_vip_application:
			Intent vipApplicationIntent = new Intent(this,VipApplicationActivity.class);
			startActivity(vipApplicationIntent);
			break;

		// 历史订单
		case R.id.item_history_order:
			Intent historyOrderIntent = new Intent(this,HistoryOrderActivity.class);
			startActivity(historyOrderIntent);
			break;

		case R.id.item_current_order:
			Intent currentOrderIntent = new Intent(this,CurrentOrderActivity.class);
			startActivity(currentOrderIntent);
			break;

		// 活动消息
		case R.id.item_activce_message:
			Intent activeMessageIntent = new Intent(this,ActiveMessageActivity.class);
			startActivity(activeMessageIntent);
			break;

		// 我要充值
		case R.id.item_recharge:
			Intent personalRechargeIntent = new Intent(this,RechargeActivity.class);
			startActivity(personalRechargeIntent);
			break;

		// 设置
		case R.id.item_set_up:
			// SetUpFragment is started here as an activity class.
			Intent mysetupIntent = new Intent(this,SetUpFragment.class);
			startActivity(mysetupIntent);
			break;
		default:
			break;
		}
	}

	// 加载用户信息
	private void onLoadMemberInfo() {

		// When no phone is saved the request is still sent, with an empty phone.
		String phone = getMyPreferences().getString("phone", "");
		String url = HttpSender.getTargetV3URL("memberInfo");
		// The stop count captured at send time is compared in onExcepiont to decide whether to
		// retry.
		final int stop = stops;

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		//附加appKey与时间戳后生成签名token
		params.add(new BasicNameValuePair("appKey","YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp",String.valueOf(System.currentTimeMillis())));
		String token=SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {

			@Override
			public void onResponse(HttpResponse response) {
				int statusCode = response.getStatusLine().getStatusCode();
				try {
					if (statusCode == 200) {
						String dataStr = IoUtils.readInputStream(response.getEntity().getContent());
						JSONObject jo = new JSONObject(dataStr);
						if (jo.optInt("code") == 0) {
							Log.d("responsePersonal", "请求数据成功----" + jo.toString());
							JSONObject data = jo.optJSONObject("data");
							// If the reply has no data object, this call throws and the catch
							// below only logs it. No retry follows, because retries come only from
							// onExcepiont.
							Log.d("responsePersonal", "data----" + data.toString());
							// Every local member row is deleted before the received one is saved,
							// so the table holds only this member afterwards.
							memberEntityMananger.delete().execute();
							Member member = Member.fromJson(data, getApplicationContext());
							// If a row with the received memberID exists, its local id is copied
							// so that update overwrites that row. Otherwise a new row is created.
							Member dbM = memberEntityMananger.findOne(member.memberID);
							if (dbM == null) {
								memberEntityMananger.create(member);
							} else {
								member.id = dbM.id;
								memberEntityMananger.update(member);
							}

							// View updates go through the handler rather than happening on this
							// callback's thread. Message 1 is the only code the handler acts on.
							Message message = handler.obtainMessage();
							message.what = 1;
							message.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("responsePersonal", "exception---" + e.toString());
				}
			}

			@Override
			public void onExcepiont(Exception ex) {
				// 失败后等待1秒重试，页面停止后不再重试
				try {
					// Waits one second on the thread that delivered the failure before deciding
					// whether to retry.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// For example, if the request captured stop 2 and onStop has since raised stops to
				// 3, this chain ends. The next onStart then begins a new one.
				if (stop == stops) onLoadMemberInfo();
			}
		});
	}


	@Override
	public void onResume(){
		super.onResume();
		// Only page start and end are reported here, under the name "MainScreen", with no session
		// resume or pause calls.
		MobclickAgent.onPageStart("MainScreen");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
	}
	public void backAction(View view) {
		finish();
	}
}
