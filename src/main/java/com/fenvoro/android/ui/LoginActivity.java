/*
 * Signs a user in with a name and password, both prefilled from the options preferences, and opens
 * HomeActivity on success. The login button and the keyboard Done action both lead into login.
 * login rejects empty fields and animates the button text while the request runs. On the server's
 * exact success text it stores the credentials according to the remember checkbox and sets the
 * name and password on MyApp, where later screens read the tsn. When the remember flag and both
 * stored values are present, onCreate logs in without user input.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.TypeTextAnimation;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity implements TextView.OnEditorActionListener {

	private EditText txt_username;

	private EditText txt_password;

	private CheckBox cbk_remenber_password;

	private SharedPreferences sp;

	private TypeTextAnimation mAnim;

	private Button btn_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// An EXIT extra finishes the activity at once and skips all setup.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		} else {

			sp = getSharedPreferences("options", MODE_PRIVATE);
			initViews();
			boolean autologin = sp.getBoolean("autologin", false);
			String username = sp.getString("tsn", "");
			txt_username.setText(username);
			String password = sp.getString("pwd", "");
			txt_password.setText(password);
			cbk_remenber_password.setChecked(autologin);
			// 判断是否登陆过，自动登陆
			if (autologin && username.length() > 0 && password.length() > 0) {
				login(username, password);
			}
		}
	}

	private void initViews() {
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password.setOnEditorActionListener(this);
		cbk_remenber_password = (CheckBox) findViewById(R.id.ckb_remenber_password);
		btn_login = (Button) findViewById(R.id.btn_login);
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			String username = txt_username.getText().toString();
			String password = txt_password.getText().toString();
			login(username, password);
			break;
		case R.id.tv_forgotpwd:
			Toast.makeText(this, "请后台提供忘记密码接口或相应的功能说明", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_register:
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}

	}

	private void login(final String username, final String password) {
		// Read when login starts and captured, so toggling the box during the request does not
		// change what is stored.
		final boolean remenberPassword = cbk_remenber_password.isChecked();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.input_usernameorpwd, Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", username);
		params.put("psw", password);
		// The animation is stopped at the top of the callback, whatever the result.
		mAnim = new TypeTextAnimation(btn_login, getResources().getString(R.string.login), getResources().getStringArray(R.array.login));
		mAnim.startAnimation();
		MyApp.post("UserLoginStr", "login", params, new MyResponseListener(LoginActivity.this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				mAnim.stopAnimation();
				if (obj != null) {
					String result = obj.optString("d");
					if ("登录成功".equals(result)) {
						// The user name is stored either way. Without remember, the password is
						// blanked and autologin cleared, so the next launch only prefills the
						// name.
						if (remenberPassword)
							getSharedPreferences("options", MODE_PRIVATE).edit().putString("tsn", username)
									.putString("pwd", password).putBoolean("autologin", true).commit();
						else
							getSharedPreferences("options", MODE_PRIVATE).edit().putString("tsn", username).putString("pwd", "")
									.putBoolean("autologin", false).commit();
						MyApp.getInstance().setTsn(username);
						MyApp.getInstance().setPwd(password);
						Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
						startActivity(intent);
					} else {
						// Any other d text is shown to the user as it came from the server.
						Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}));

	}

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			String username = txt_username.getText().toString();
			String password = txt_password.getText().toString();
			login(username, password);
			break;

		default:
			break;
		}
		// Returning false leaves the default handling of the editor action in place.
		return false;
	}

}
