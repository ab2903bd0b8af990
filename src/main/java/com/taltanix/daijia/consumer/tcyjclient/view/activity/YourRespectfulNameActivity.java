/*
 * Edits the member's display name and title (先生 or 女士). The form is prefilled from the local
 * member record that matches the saved "memberID" preference. Tapping a title button changes
 * appellation, and the save button sends phone, name, gender, appKey and timestamp with a signed
 * token. onResponse then dismisses the progress dialog and, on success, writes the same values
 * back into the local record. The form and the response handler share two fields: appellation and
 * member.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.data.Member;
import com.taltanix.daijia.consumer.tcyjclient.db.MemberEntityMananger;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YourRespectfulNameActivity extends BaseActivity implements View.OnClickListener, HttpSender.HttpCallback {
	private MemberEntityMananger memberEntityMananger;

	private EditText respectful_name;
	private Button save_respectful_name, mrButton, msButton;
	/**
	 * Sent as the gender when neither the stored record nor a button tap sets another title.
	 */
	private String appellation = "先生";
	private ProgressDialog progressDialog;
	/**
	 * Null when no local record matches. Even then, a successful reply still shows success and
	 * finishes, but nothing is written locally.
	 */
	private Member member;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_respectful_name);
		AppManager.getAppManager().addActivity(this);
		memberEntityMananger=new MemberEntityMananger(this);
		save_respectful_name = (Button) findViewById(R.id.save_respectful_name);
		save_respectful_name.setOnClickListener(this);
		respectful_name = (EditText) findViewById(R.id.respectful_name);
		// 个人资料--称谓--男先生
		mrButton = (Button) findViewById(R.id.personal_name_mr);
		mrButton.setOnClickListener(this);
		// 个人资料--称谓--女士
		msButton = (Button) findViewById(R.id.personal_name_ms);
		msButton.setOnClickListener(this);
		SharedPreferences sp = getSharedPreferences("em", Context.MODE_PRIVATE);
		// Defaults to 0 when no member ID has been saved.
		final Long memberId = sp.getLong("memberID", 0);
		
		// onCreate already runs on the UI thread, so runOnUiThread runs this block at once, and
		// the lookup finishes before onCreate returns.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				member = memberEntityMananger.findOne(memberId);
				
				if (member != null) {
					// The literal string "null" counts as missing. A gender other than the two
					// titles leaves appellation at its default and both buttons unchanged.
					if (member.memberGender != null && !"null".equals(member.memberGender)) {
						if (member.memberGender.equals("先生")) {
							backGround();
							appellation = "先生";
							mrButton.setBackgroundResource(R.drawable.mr_onclick);
						} else if (member.memberGender.equals("女士")) {
							backGround();
							appellation = "女士";
							msButton.setBackgroundResource(R.drawable.ms_onclick);
						}
					}
					if (member.memberName != null && !"null".equals(member.memberName)) {
						respectful_name.setText(member.memberName);
					}
				}
			}
		});
	}

	public void backAction(View view) {
		finish();
	}

	private void updateMessage() {
		SharedPreferences sp = getSharedPreferences("em", Context.MODE_PRIVATE);
		String phoneNumber = sp.getString("phone", "");
		String name = respectful_name.getText().toString();

		// Trimming first means a name of only spaces counts as blank, so it gets the prompt and
		// nothing is sent.
		name = StringUtils.trimToEmpty(name);
		if (StringUtils.isBlank(name)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入您的称谓").setPositiveButton("确定", null).show();
		} else {
			// The dialog is indeterminate and cannot be cancelled, so it stays until onResponse or
			// onExcepiont dismisses it.
			progressDialog = ProgressDialog.show(this, "提示", "正在保存称谓", true, false);
			String url = HttpSender.getTargetV3URL("updateNameGender");

			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", phoneNumber));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("gender", appellation));
			//附加appKey与时间戳后生成签名token
			params.add(new BasicNameValuePair("appKey","YOUR_APP_KEY"));
			params.add(new BasicNameValuePair("timestamp",String.valueOf(System.currentTimeMillis())));
			// The token is computed over the five pairs above and appended only afterwards, so it
			// is not one of its own inputs.
			String token=SecurityUtils.getToken(params);
			params.add(new BasicNameValuePair("token", token));
			HttpSender.me().httpPost(url, params, this);
		}
	}

	@Override
	public void onResponse(HttpResponse response) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// Only HTTP 200 with code 0 closes the screen; other codes and parse errors leave it open
		// and toast 称谓修改失败.
		if (response.getStatusLine().getStatusCode() == 200) {
			try {
				String dataStr = IoUtils.readInputStream(response.getEntity().getContent());
				JSONObject jo = new JSONObject(dataStr);
				if (jo.optInt("code") == 0) {
					if (member != null) {
						// Copies the sent values into the record: the field text, trimmed the same
						// way as in updateMessage, and the current appellation.
						member.memberName = StringUtils.trimToEmpty(respectful_name.getText().toString());
						member.memberGender = appellation;
						memberEntityMananger.update(member);
					}
					Toast.makeText(this, "称谓修改成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(this, "称谓修改失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "称谓修改失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "称谓修改失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onExcepiont(Exception ex) {
		// A transport failure only closes the dialog. No message is shown, and the screen stays
		// open so the user can press save again.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_respectful_name:
			updateMessage();
			break;
		// 个人资料--称谓--男先生
		case R.id.personal_name_mr:
			// Both buttons are reset to the unselected images first, so only the tapped one looks
			// selected. The choice is only sent when save is pressed.
			backGround();
			mrButton.setBackgroundResource(R.drawable.mr_onclick);
			appellation = "先生";
			break;
		// 个人资料--称谓--女士
		case R.id.personal_name_ms:
			backGround();
			msButton.setBackgroundResource(R.drawable.ms_onclick);
			appellation = "女士";
			break;
		}
	}

	/**
	 * Sets both title buttons to their unselected images.
	 */
	private void backGround() {
		msButton.setBackgroundResource(R.drawable.ms_unonclick);
		mrButton.setBackgroundResource(R.drawable.mr_unonclick);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Opens the analytics page and session timing, which onPause closes with matching calls.
		MobclickAgent.onPageStart("YourRespectfulNameActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("YourRespectfulNameActivity");
		MobclickAgent.onPause(this);
	}
}
