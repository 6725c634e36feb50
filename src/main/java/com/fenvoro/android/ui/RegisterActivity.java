/*
 * Collects an account name and a password typed twice, and checks them locally. When the checks
 * pass, it posts them to the service's UserRegister method. The reply goes through a
 * MyResponseListener that wraps the callback below, which reads the "d" string and closes the
 * screen only on the success text. Nothing is stored in MyApp here, so the account still has to
 * sign in afterwards.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 注册：账号（手表的tsn）和两次密码
 */
public class RegisterActivity extends Activity {

	/**
	 * Looked up once in onCreate; register reads them again on every tap.
	 */
	private EditText txt_username;
	private EditText txt_password;
	private EditText txt_confirm_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_confirm_password = (EditText) findViewById(R.id.txt_confirm_password);
	}

	/**
	 * Click handler shared by views; only btn_register acts.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			register();
			break;

		default:
			break;
		}
	}

	private void register() {
		String username = txt_username.getText().toString();
		String password = txt_password.getText().toString();
		String confirm_password = txt_confirm_password.getText().toString();
		// Checks run in order and stop at the first failure, focusing the field to correct.
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, R.string.input_usernameorpwd, Toast.LENGTH_SHORT).show();
			txt_username.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.input_usernameorpwd, Toast.LENGTH_SHORT).show();
			txt_password.requestFocus();
		} else if (TextUtils.isEmpty(confirm_password)) {
			Toast.makeText(this, R.string.input_usernameorpwd, Toast.LENGTH_SHORT).show();
			txt_confirm_password.requestFocus();
		} else if (password.length() < 6) {
			Toast.makeText(this, R.string.new_pwd_must_gt6, Toast.LENGTH_SHORT).show();
			txt_password.requestFocus();
		} else if (!confirm_password.equals(password)) {
			Toast.makeText(this, R.string.info_inconformity, Toast.LENGTH_SHORT).show();
			txt_confirm_password.requestFocus();
		} else {
			// No trimming is applied, so the values are sent exactly as typed.
			HashMap<String, String> params = new HashMap<String, String>();
			// The account name is the watch's tsn, as at login.
			params.put("userName", username);
			params.put("psw", password);
			// The "register" tag marks this request in the shared queue. Nothing here blocks a
			// second tap, so each tap sends its own request.
			MyApp.post("UserRegister", "register", params, new MyResponseListener(this,
					new VolleyCallback() {

						@Override
						public void onResponse(JSONObject obj) {
							// A null reply is ignored. A missing "d" comes back from optString as
							// an empty string and gets the generic error toast.
							if (obj != null) {
								String result = obj.optString("d");
								if (!TextUtils.isEmpty(result)) {
									// The reply text is shown either way. Only this exact reply
									// counts as success; the screen then closes so the new
									// account can sign in.
									Toast.makeText(RegisterActivity.this, result, Toast.LENGTH_SHORT).show();
									if ("注册成功".equals(result)) {
										finish();
									}
								} else {
									Toast.makeText(RegisterActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}));
		}
	}
}
