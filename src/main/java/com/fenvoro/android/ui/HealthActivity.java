/*
 * Shows the health screen and answers taps on the tv_pedo, tv_sleep, tv_heartbeat and tv_clock
 * views with short fixed toasts.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalravik.android.R;

public class HealthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health);
	}

	/**
	 * Any other view id matches no case and does nothing; the first three cases show the same
	 * message.
	 */
	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pedo:
			Toast.makeText(this, "请提供后台接口和功能说明", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_sleep:
			Toast.makeText(this, "请提供后台接口和功能说明", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_heartbeat:
			Toast.makeText(this, "请提供后台接口和功能说明", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_clock:
			Toast.makeText(this, "TODO", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
