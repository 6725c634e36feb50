/*
 * Shows and edits six contacts, three guardian numbers and three whitelist numbers, each paired
 * with a name. On creation it binds the views first and then fetches both number lists from the
 * server using the device tsn. It fills the slots by position and takes the names from the
 * "options" SharedPreferences, because only numbers come back. The action bar toggles the shared
 * isEditing flag, and setViewsVisibility turns that flag into enabled fields and visible clear and
 * save buttons. Save leaves edit mode and then posts each group separately, storing names locally
 * only for a group that passes the phone check.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.MyActionBar;

import java.util.HashMap;

import org.json.JSONObject;

public class GuardianActivity extends Activity {

	private MyActionBar myActionbar;
	private Button btn_save;
	/**
	 * Slots 1-3 are guardians (request keys sos1-sos3, preference keys guardian1-guardian3), and
	 * slots 4-6 are whitelist entries (request keys Sos4-Sos6, preference keys
	 * whitelist1-whitelist3).
	 */
	private EditText txt_name1;
	private EditText txt_name2;
	private EditText txt_name3;
	private EditText txt_name4;
	private EditText txt_name5;
	private EditText txt_name6;
	private EditText txt_phone1;
	private EditText txt_phone2;
	private EditText txt_phone3;
	private EditText txt_phone4;
	private EditText txt_phone5;
	private EditText txt_phone6;
	/**
	 * One clear button per slot; each empties the name and number that share its digit.
	 */
	private ImageButton btn_close1;
	private ImageButton btn_close2;
	private ImageButton btn_close3;
	private ImageButton btn_close4;
	private ImageButton btn_close5;
	private ImageButton btn_close6;
	/**
	 * True while the fields are editable; the clear buttons read it, and the action bar and save
	 * button change it.
	 */
	private boolean isEditing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardian);
		initViews();
		// initData must run after initViews, because its response callbacks write into the
		// EditText fields, which stay null until initViews finds them.
		initData();
	}

	private void initViews() {
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);
		myActionbar.setActionClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// setViewsVisibility hides this action while editing, so a click here can only
				// switch editing on; the save button is what switches it off.
				isEditing = !isEditing;
				setViewsVisibility(isEditing);
			}
		});
		isEditing = false;

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing ends before either check runs, so the fields lock even when a save is
				// refused. The two saves are independent, so a valid whitelist is still sent when
				// the guardian check fails, and the other way round.
				isEditing = false;
				setViewsVisibility(isEditing);
				saveGuardians();
				saveWhiteList();
			}
		});

		txt_name1 = (EditText) findViewById(R.id.txt_name1);
		txt_name2 = (EditText) findViewById(R.id.txt_name2);
		txt_name3 = (EditText) findViewById(R.id.txt_name3);
		txt_name4 = (EditText) findViewById(R.id.txt_name4);
		txt_name5 = (EditText) findViewById(R.id.txt_name5);
		txt_name6 = (EditText) findViewById(R.id.txt_name6);
		txt_phone1 = (EditText) findViewById(R.id.txt_phone1);
		txt_phone2 = (EditText) findViewById(R.id.txt_phone2);
		txt_phone3 = (EditText) findViewById(R.id.txt_phone3);
		txt_phone4 = (EditText) findViewById(R.id.txt_phone4);
		txt_phone5 = (EditText) findViewById(R.id.txt_phone5);
		txt_phone6 = (EditText) findViewById(R.id.txt_phone6);
		btn_close1 = (ImageButton) findViewById(R.id.btn_close1);
		btn_close1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside edit mode the click does nothing, although the button is also hidden
				// then.
				if (isEditing) {
					txt_name1.setText("");
					txt_phone1.setText("");
				}
			}
		});
		btn_close2 = (ImageButton) findViewById(R.id.btn_close2);
		btn_close2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name2.setText("");
					txt_phone2.setText("");
				}
			}
		});
		btn_close3 = (ImageButton) findViewById(R.id.btn_close3);
		btn_close3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name3.setText("");
					txt_phone3.setText("");
				}
			}
		});
		btn_close4 = (ImageButton) findViewById(R.id.btn_close4);
		btn_close4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name4.setText("");
					txt_phone4.setText("");
				}
			}
		});
		btn_close5 = (ImageButton) findViewById(R.id.btn_close5);
		btn_close5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name5.setText("");
					txt_phone5.setText("");
				}
			}
		});
		btn_close6 = (ImageButton) findViewById(R.id.btn_close6);
		btn_close6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEditing) {
					txt_name6.setText("");
					txt_phone6.setText("");
				}
			}
		});

		// Start read-only, with the fields disabled, the clear and save buttons gone and the
		// action shown.
		setViewsVisibility(false);
	}

	private void initData() {
		// Both requests get this same map, which holds only tsn.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		MyApp.post(HttpConfig.GET_GUARDIAN, "getguardian", params, new MyResponseListener(this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					// The reply carries the numbers in "d" as a comma list, and the stored names
					// are matched to them purely by position.
					String result = obj.optString("d");
					if (result != null) {
						// Only the first three parts are used. For example, "x,y" fills slots 1
						// and 2 and leaves slot 3 unchanged. An empty "d" splits into one empty
						// part, which blanks the slot 1 number but still restores its stored name.
						String[] nums = result.split(",");
						SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
						for (int i = 0; i < nums.length; i++) {
							if (i == 0) {
								txt_phone1.setText(nums[0]);
								// 得到本地存储的监护人姓名
								txt_name1.setText(sp.getString("guardian1", ""));
							} else if (i == 1) {
								txt_phone2.setText(nums[1]);
								txt_name2.setText(sp.getString("guardian2", ""));
							} else if (i == 2) {
								txt_phone3.setText(nums[2]);
								txt_name3.setText(sp.getString("guardian3", ""));
							}
						}
					}
				}
			}
		}));

		// Same handling for the whitelist, mapping the parts to slots 4-6 and the names from
		// whitelist1-whitelist3.
		MyApp.post(HttpConfig.GET_WHITELIST, "getwhitelist", params, new MyResponseListener(this, new VolleyCallback() {

			@Override
			public void onResponse(JSONObject obj) {
				if (obj != null) {
					String result = obj.optString("d");
					if (result != null) {
						String[] nums = result.split(",");
						SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
						for (int i = 0; i < nums.length; i++) {
							if (i == 0) {
								txt_phone4.setText(nums[0]);
								txt_name4.setText(sp.getString("whitelist1", ""));
							} else if (i == 1) {
								txt_phone5.setText(nums[1]);
								txt_name5.setText(sp.getString("whitelist2", ""));
							} else if (i == 2) {
								txt_phone6.setText(nums[2]);
								txt_name6.setText(sp.getString("whitelist3", ""));
							}
						}
					}
				}
			}
		}));
	}

	/**
	 * The parameter shadows the field of the same name; every caller passes the field's current
	 * value or false. Each field has both enabled and focusable-in-touch-mode set, so the two
	 * always change together.
	 */
	private void setViewsVisibility(boolean isEditing) {
		if (isEditing) {
			myActionbar.setActionVisibility(View.GONE);
			txt_name1.setEnabled(true);
			txt_name1.setFocusableInTouchMode(true);
			txt_name2.setEnabled(true);
			txt_name2.setFocusableInTouchMode(true);
			txt_name3.setEnabled(true);
			txt_name3.setFocusableInTouchMode(true);
			txt_name4.setEnabled(true);
			txt_name4.setFocusableInTouchMode(true);
			txt_name5.setEnabled(true);
			txt_name5.setFocusableInTouchMode(true);
			txt_name6.setEnabled(true);
			txt_name6.setFocusableInTouchMode(true);
			txt_phone1.setEnabled(true);
			txt_phone1.setFocusableInTouchMode(true);
			txt_phone2.setEnabled(true);
			txt_phone2.setFocusableInTouchMode(true);
			txt_phone3.setEnabled(true);
			txt_phone3.setFocusableInTouchMode(true);
			txt_phone4.setEnabled(true);
			txt_phone4.setFocusableInTouchMode(true);
			txt_phone5.setEnabled(true);
			txt_phone5.setFocusableInTouchMode(true);
			txt_phone6.setEnabled(true);
			txt_phone6.setFocusableInTouchMode(true);
			btn_close1.setVisibility(View.VISIBLE);
			btn_close2.setVisibility(View.VISIBLE);
			btn_close3.setVisibility(View.VISIBLE);
			btn_close4.setVisibility(View.VISIBLE);
			btn_close5.setVisibility(View.VISIBLE);
			btn_close6.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.VISIBLE);
		} else {
			myActionbar.setActionVisibility(View.VISIBLE);
			txt_name1.setEnabled(false);
			txt_name1.setFocusableInTouchMode(false);
			txt_name2.setEnabled(false);
			txt_name2.setFocusableInTouchMode(false);
			txt_name3.setEnabled(false);
			txt_name3.setFocusableInTouchMode(false);
			txt_name4.setEnabled(false);
			txt_name4.setFocusableInTouchMode(false);
			txt_name5.setEnabled(false);
			txt_name5.setFocusableInTouchMode(false);
			txt_name6.setEnabled(false);
			txt_name6.setFocusableInTouchMode(false);
			txt_phone1.setEnabled(false);
			txt_phone1.setFocusableInTouchMode(false);
			txt_phone2.setEnabled(false);
			txt_phone2.setFocusableInTouchMode(false);
			txt_phone3.setEnabled(false);
			txt_phone3.setFocusableInTouchMode(false);
			txt_phone4.setEnabled(false);
			txt_phone4.setFocusableInTouchMode(false);
			txt_phone5.setEnabled(false);
			txt_phone5.setFocusableInTouchMode(false);
			txt_phone6.setEnabled(false);
			txt_phone6.setFocusableInTouchMode(false);
			btn_close1.setVisibility(View.GONE);
			btn_close2.setVisibility(View.GONE);
			btn_close3.setVisibility(View.GONE);
			btn_close4.setVisibility(View.GONE);
			btn_close5.setVisibility(View.GONE);
			btn_close6.setVisibility(View.GONE);
			btn_save.setVisibility(View.GONE);
		}
	}

	// 保存监护人号码，并在本地保存监护人姓名
	private void saveGuardians() {
		String sos1 = txt_phone1.getText().toString();
		String sos2 = txt_phone2.getText().toString();
		String sos3 = txt_phone3.getText().toString();
		// 至少需要一个有效的手机号码
		if (PhoneUtils.isMobileNO(sos1) || PhoneUtils.isMobileNO(sos2) || PhoneUtils.isMobileNO(sos3)) {
			// All three numbers are sent once any one of them is valid, so an empty or invalid
			// slot is posted exactly as typed.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			params.put("sos1", sos1);
			params.put("sos2", sos2);
			params.put("sos3", sos3);
			MyApp.post(HttpConfig.SAVE_GUARDIAN, "saveguardian", params, new MyResponseListener(this, new VolleyCallback() {

				@Override
				public void onResponse(JSONObject obj) {
					if (obj != null) {
						String result = obj.optString("d");
						if (result != null) {
							// On a reply, the server's "d" text is shown to the user as is.
							Toast.makeText(GuardianActivity.this, result, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(GuardianActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}));
			// The names are written as soon as MyApp.post returns, without waiting for the reply;
			// commit writes them synchronously.
			SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
			// 往本地存储安全监护人姓名，因为接口不会返回安全监护人姓名
			sp.edit().putString("guardian1", txt_name1.getText().toString()).putString("guardian2", txt_name2.getText().toString())
					.putString("guardian3", txt_name3.getText().toString()).commit();
		} else {
			// When no number passes the check, nothing is sent and no names are stored.
			Toast.makeText(this, R.string.required_one_guardian_lessest, Toast.LENGTH_SHORT).show();
		}
	}

	// 保存白名单号码，并在本地保存白名单成员姓名
	private void saveWhiteList() {
		String sos4 = txt_phone4.getText().toString();
		String sos5 = txt_phone5.getText().toString();
		String sos6 = txt_phone6.getText().toString();
		// 至少需要一个有效的手机号码
		if (PhoneUtils.isMobileNO(sos4) || PhoneUtils.isMobileNO(sos5) || PhoneUtils.isMobileNO(sos6)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("tsn", MyApp.getInstance().getTsn());
			// These keys start with a capital S, unlike the lower-case keys in the guardian
			// request.
			params.put("Sos4", sos4);
			params.put("Sos5", sos5);
			params.put("Sos6", sos6);
			MyApp.post(HttpConfig.SET_WHITELIST, "setwhitelist", params, new MyResponseListener(this, new VolleyCallback() {

				@Override
				public void onResponse(JSONObject obj) {
					if (obj != null) {
						String result = obj.optString("d");
						if (result != null) {
							Toast.makeText(GuardianActivity.this, result, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(GuardianActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}));
			SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
			// 往本地存储白名单成员姓名，因为接口不会返回白名单成员姓名
			sp.edit().putString("whitelist1", txt_name4.getText().toString()).putString("whitelist2", txt_name5.getText().toString())
					.putString("whitelist3", txt_name6.getText().toString()).commit();
		} else {
			// This branch shows the same message as the guardian check.
			Toast.makeText(this, R.string.required_one_guardian_lessest, Toast.LENGTH_SHORT).show();
		}
	}
}
