/*
 * Runs the two step phone login. The first button asks the backend to send a code to the typed
 * phone. The second button sends the phone and code to the login call. Both go through post, which
 * builds a signed parameter list. post treats a null code as the code request and a non-null code
 * as the login, and on success it writes the member's identifiers to the preferences that the
 * other screens read.
 */
package com.taltanix.daijia.consumer.tcyjclient.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.adapter.AppManager;
import com.taltanix.daijia.consumer.tcyjclient.connector.HttpSender;
import com.taltanix.daijia.consumer.tcyjclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.tcyjclient.utils.IoUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Logs in with the phone number and the code the backend sends to it. A successful login stores
 * login, phone, memberID and companyID in the "em" preferences and closes the screen.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read again on every click, so the button handlers always see the current text.
     */
    private EditText loginPhone;
    private EditText loginCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppManager.getAppManager().addActivity(this);
        loginPhone = (EditText) findViewById(R.id.login_phone);
        loginCode = (EditText) findViewById(R.id.login_code);
        ((Button) findViewById(R.id.login_code_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.login_btn)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both fields are trimmed to empty strings before the checks. Input made only of spaces
        // therefore counts as blank.
        String phone = StringUtils.trimToEmpty(loginPhone.getText().toString());
        String code = StringUtils.trimToEmpty(loginCode.getText().toString());
        switch (view.getId()) {
            // Requesting a code needs only the phone. The null code makes post call getLoginCode
            // and leave out the "code" field.
            case R.id.login_code_btn:
                if (StringUtils.isBlank(phone)) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                } else {
                    post("getLoginCode", phone, null);
                }
                break;
            // Logging in needs both fields. Otherwise a toast asks for them and nothing is sent.
            case R.id.login_btn:
                if (StringUtils.isBlank(phone) || StringUtils.isBlank(code)) {
                    Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show();
                } else {
                    post("login", phone, code);
                }
                break;
        }
    }

    /**
     * Asks for a code when code is null, else logs in with it.
     */
    private void post(final String name, String phone, final String code) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phone));
        // The "code" pair is present only for the login call, so the token's input differs between
        // the two calls.
        if (code != null) {
            params.add(new BasicNameValuePair("code", code));
        }
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // Added after every other pair because the token is computed over the list built so far.
        params.add(new BasicNameValuePair("token", SecurityUtils.getToken(params)));
        // The name chosen in onClick, getLoginCode or login, selects the backend call.
        HttpSender.me().httpPost(HttpSender.getTargetV3URL(name), params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    JSONObject jo = new JSONObject(IoUtils.readInputStream(response.getEntity().getContent()));
                    // Any non-zero code ends here, with the server's message or the generic text.
                    // Preferences change only on success.
                    if (jo.optInt("code") != 0) {
                        Toast.makeText(LoginActivity.this, jo.optString("message", "请求失败"), Toast.LENGTH_SHORT).show();
                    } else if (code == null) {
                        Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    } else {
                        // If "data" is missing this is null, and the exception from the next calls
                        // lands in the catch below. optLong gives 0 for a missing memberID or
                        // companyID.
                        JSONObject data = jo.optJSONObject("data");
                        SharedPreferences.Editor editor = getPreferencesEditor();
                        editor.putBoolean("login", true);
                        editor.putString("phone", data.optString("phone"));
                        editor.putLong("memberID", data.optLong("memberID"));
                        editor.putLong("companyID", data.optLong("companyID"));
                        // All four values go out together through the adapter's
                        // applyPreferenceChanges rather than through a commit on the editor here.
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        // Closes the login screen so the user returns to the screen that opened
                        // it.
                        finish();
                    }
                } catch (Exception e) {
                    // Covers an unreadable body, a non-JSON body and a reply without "data".
                    Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onExcepiont(Exception ex) {
                // Transport failures show a different text from replies the backend rejects.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void backAction(View view) {
        finish();
    }
}
