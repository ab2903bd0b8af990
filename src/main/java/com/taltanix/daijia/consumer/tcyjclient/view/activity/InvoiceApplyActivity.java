/*
 * Lets the member apply for an invoice against a limit held by the server. Each onStart posts
 * queryMemberAlreadyMoney and stores the returned limit in uperMoney. The apply button checks the
 * typed amount against that limit and, if it passes, posts createReceipt with the chosen type and
 * remark. Both requests are signed by SecurityUtils.getToken over phone, timestamp and appKey,
 * plus money and type for the application. Results come back through handler messages 0 to 3,
 * which update the limit label, show toasts or open HistoryRecordActivity.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.litesuits.android.log.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 申请发票
 * 
 */
public class InvoiceApplyActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout btn_to_invoice;// 申请发票
	private TextView upper_limit;// 上限金额
	private EditText edit_money;// 申请金额
	private RadioGroup radioGroup;// 发票类型
	private RadioButton radioButton1;// 代驾服务费
	private RadioButton radioButton2;// 专车服务费
	private String invoiceType;
	private EditText remark;
	/**
	 * Latest limit from message 0; it is 0.0 until the first reply arrives, so before then any
	 * positive amount is refused.
	 */
	private double uperMoney;
	private TextView apply_record;// 申请记录
	/**
	 * Messages from the two requests. what 0 carries the upper limit as a string in obj, what 1 is
	 * a successful application and opens the history list, what 2 is any failure of the
	 * application, and what 3 a failed limit query.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// msg.obj is a String: the reply's data, or "0" when data was JSON null.
				uperMoney = Double.parseDouble((String) msg.obj);
				upper_limit.setText("最大可开发票额    " + uperMoney + " 元");
				break;
			case 1:
				Toast.makeText(InvoiceApplyActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(InvoiceApplyActivity.this,
						HistoryRecordActivity.class);
				startActivity(intent);
				break;
			case 2:
				Toast.makeText(InvoiceApplyActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(InvoiceApplyActivity.this, "数据加载失败,请检查网络连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_apply);
		AppManager.getAppManager().addActivity(this);
		upper_limit = (TextView) findViewById(R.id.upper_limit);
		edit_money = (EditText) findViewById(R.id.edit_money);
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroup);
		radioButton1 = (RadioButton) findViewById(R.id.RadioButton1);
		radioButton2 = (RadioButton) findViewById(R.id.RadioButton2);
		remark = (EditText) findViewById(R.id.remark);
		btn_to_invoice = (RelativeLayout) findViewById(R.id.btn_to_invoice);
		btn_to_invoice.setOnClickListener(this);
		apply_record = (TextView) findViewById(R.id.apply_record);
		apply_record.setOnClickListener(this);
		// Defaults the type to the first option, which applyInvoice maps to 代驾服务费.
		radioButton1.setChecked(true);
	}

	// 接口二：申请发票
	private void applyInvoice() {
		// Any state other than radioButton1 checked gives 专车服务费.
		if (radioButton1.isChecked()) {
			invoiceType = "代驾服务费";
		} else {
			invoiceType = "专车服务费";
		}
		// The phone comes from preferences and is empty if it was never saved.
		String phone = getMyPreferences().getString("phone", "");
		String url = HttpSender.getTargetV3URL("createReceipt");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System
				.currentTimeMillis())));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("money", edit_money.getText()
				.toString()));
		params.add(new BasicNameValuePair("type", invoiceType));
		// The token is computed over the five parameters above; desc is added after it, so the
		// remark is sent but is not part of the token input.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("desc", remark.getText().toString()));
		HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				// Only status 200 with code 0 counts as success (message 1); every other status or
				// code, a parse error or a transport exception sends message 2.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						String content = IoUtils.readInputStream(response
								.getEntity().getContent());
						JSONObject jo = new JSONObject(content);
						Log.d("InvoiceApplyActivity", "inferface2------jo------"+jo.toString());
						if (jo.optInt("code") == 0) {
							String data = jo.optString("data");
							Log.d("InvoiceApplyActivity", "inferface2------data--------"+ data);
							handler.sendEmptyMessage(1);
						}else{
							handler.sendEmptyMessage(2);
						}

					} catch (Exception e) {
						handler.sendEmptyMessage(2);
						e.printStackTrace();
						Log.d("InvoiceApplyActivity","inferface2------Exception--------" + e.toString());
					}

				} else {
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onExcepiont(Exception ex) {
				Log.d("InvoiceApplyActivity",
						"Exception2--------" + ex.toString());
				handler.sendEmptyMessage(2);
			}
		});

	}

	/** 接口一：查询可开发票最大金额 **/
	private void queryUpperLimit() {
		// Sends the same signed phone, timestamp and appKey set as applyInvoice, without money and
		// type.
		String phone = getMyPreferences().getString("phone", "");
		String url = HttpSender.getTargetV3URL("queryMemberAlreadyMoney");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone",phone));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System
				.currentTimeMillis())));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {

			@Override
			public void onResponse(HttpResponse response) {
				int statusCode = response.getStatusLine().getStatusCode();
				try {
					// A non-200 status, a nonzero code or any exception sends message 3 and leaves
					// the previous limit in place.
					if (statusCode == HttpStatus.SC_OK) {
						String content = IoUtils.readInputStream(response
								.getEntity().getContent());
						JSONObject jo = new JSONObject(content);
						Log.d("InvoiceApplyActivity", "jo------" + jo.toString());
						if (jo.optInt("code") == 0) {
							String data = jo.optString("data");
							Message msg = new Message();
							msg.what = 0;
							// Android's JSONObject.optString returns the text "null" for a JSON
							// null, which is then read as a zero limit.
							if (data.equals("null")) {
								msg.obj = "0";
							} else {
								msg.obj = data;
							}
							handler.sendMessage(msg);
							Log.d("InvoiceApplyActivity", "data--------" + data);
						} else {
							handler.sendEmptyMessage(3);
						}
					} else {
						handler.sendEmptyMessage(3);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.d("InvoiceApplyActivity",
							"Exception--------" + e.toString());
					handler.sendEmptyMessage(3);
				}
			}

			@Override
			public void onExcepiont(Exception ex) {
				Log.d("InvoiceApplyActivity",
						"Exception--------" + ex.toString());
				handler.sendEmptyMessage(3);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Querying here rather than in onCreate refreshes the limit each time the screen becomes
		// visible again, such as on return from the history list after a successful application.
		queryUpperLimit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the history list directly; it is the same screen that message 1 opens after a
		// successful application.
		case R.id.apply_record:
			Intent intent = new Intent();
			intent.setClass(InvoiceApplyActivity.this,
					HistoryRecordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_to_invoice:
			// Checks run in order: empty input (or a lone decimal point, which the decimal keyboard
			// allows but is no number), then zero, then above the limit. For example, with
			// a limit of 120.5, an amount of 150 is refused and 120.5 is sent.
			if (edit_money.getText().toString().equals("")
					|| edit_money.getText().toString().equals(".")) {
				Toast.makeText(InvoiceApplyActivity.this, "请输入金额", Toast.LENGTH_SHORT).show();
			} else
				if (Double.parseDouble(edit_money.getText().toString()) == 0.0) {
				Toast.makeText(InvoiceApplyActivity.this, "申请金额必须大于0元", Toast.LENGTH_SHORT)
						.show();
			} else if (uperMoney < Double.parseDouble(edit_money.getText()
					.toString())) {
				Toast.makeText(InvoiceApplyActivity.this, "发票额度不能大于最大发票额度", Toast.LENGTH_SHORT)
						.show();
			} else {
				applyInvoice();
				Log.d("InvoiceApplyActivity", "--coming applyInvoice()");
			}
			break;
		}
	}

	/**
	 * Takes a View parameter, the signature Android needs for a layout onClick handler, and closes
	 * the screen.
	 */
	public void backAction(View view) {
		finish();
	}

}
