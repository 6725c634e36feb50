/*
 * Shows the menu layout and sends taps to doClick. Its public void signature taking a View matches
 * what android:onClick requires. Each known view id starts one screen through an explicit intent,
 * with no result expected back. The menu stays on the back stack beneath the screen it opened.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalravik.android.R;

/**
 * 菜单：个人信息、监护人、成长记录、健康、修改密码、关于
 */
public class MenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
	}

	/**
	 * Opens the screen of the tapped menu entry; ids not listed are ignored.
	 */
	public void doClick(View v) {
		// One intent serves every branch; for an unknown id it is built but never started.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_userinfo:
			intent.setClass(this, UserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_guardian:
			intent.setClass(this, GuardianActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_grow:
			intent.setClass(this, GrowActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_health:
			intent.setClass(this, HealthActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_changepwd:
			intent.setClass(this, ChangePwdActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_about:
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
