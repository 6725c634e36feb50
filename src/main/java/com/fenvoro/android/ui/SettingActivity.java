/*
 * Settings screen for the watch whose tsn comes from MyApp, posting each request through
 * MyApp.post and reading the reply's d field in a VolleyCallback. On creation it fetches the three
 * mode indices and caches them in MyApp so the mode screens can reuse them, and it loads the
 * anti-drop state into a toggle. The toggleByMan flag lets the toggle's listener tell user taps,
 * which are posted to the server, from state set in code, which is not. The list rows open the
 * mode and anti-lost screens directly, or, for shutdown and factory reset, post a request only
 * after a confirmation dialog, with the server's reply text shown as a toast.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设置：闹钟模式、对讲模式、工作模式、防丢器设置、关闭手表、恢复出厂值
 *
 */
public class SettingActivity extends Activity {

    /**
     * Shows whether anti-drop is on: its state comes from the getantidrop reply, and user taps are
     * sent with setantidrop.
     */
    private ToggleButton tgl_antidrop;// 防吊环切换
    /**
     * Starts false, so taps made before the getantidrop reply arrives send nothing; every
     * setChecked done in code lowers this flag first and raises it afterwards, so the change
     * listener skips the request.
     */
    private boolean toggleByMan;// 是否人工toggle，false: 代码自动toggle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // initViews runs first so tgl_antidrop is assigned before any reply callback from initData
        // touches it.
        initViews();
        initData();
    }

    private void initViews() {
        tgl_antidrop = (ToggleButton) findViewById(R.id.tgl_antidrop);
        tgl_antidrop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean state) {
                // Only user-made changes reach the server, and the new checked state is sent as on
                // = "1" for checked or "0" for unchecked.
                if (toggleByMan) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("tsn", MyApp.getInstance().getTsn());
                    String on = "0";
                    if (state) {
                        on = "1";
                    }
                    params.put("on", on);

                    // The toggle has already flipped when this is sent, so the screen shows the
                    // new state until the reply confirms or reverts it.
                    MyApp.post(HttpConfig.SET_ANTIDROP, "setantidrop", params,
                            new MyResponseListener(SettingActivity.this,
                                    new VolleyCallback() {
                                        @Override
                                        public void onResponse(JSONObject obj) {
                                            if (obj != null) {
                                                String result = obj
                                                        .optString("d");
                                                if (result != null) {
                                                    // Any reply other than the exact success text flips
                                                    // the toggle back to its previous state, with the
                                                    // flag lowered so the revert does not post a second
                                                    // request; the reply text is shown either way.
                                                    if (!result
                                                            .equals("设置成功")) {
                                                        toggleByMan = false;
                                                        tgl_antidrop.setChecked(!state);
                                                        toggleByMan = true;
                                                    }
                                                    Toast.makeText(
                                                            SettingActivity.this,
                                                            result,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                } else {
                                                    Toast.makeText(
                                                            SettingActivity.this,
                                                            R.string.generic_error,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }
                                        }
                                    }));
                }
            }
        });
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Both requests below share this map, which holds only tsn.
        params.put("tsn", MyApp.getInstance().getTsn());
        MyApp.post(HttpConfig.GET_MODES, "getmodes", params,
                new MyResponseListener(this, new VolleyCallback() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (obj != null) {
                            String result = obj.optString("d");
                            if (result != null) {
                                // d is a comma-separated list of alarm, work and talk indices in
                                // that order, e.g. "2,0,1" caches alarm 2, work 0 and talk 1; any
                                // other number of parts leaves the cached indices unchanged.
                                String[] resArr = result.split(",");
                                if (resArr.length == 3) {
                                    MyApp.getInstance().setAlarmIndex(Integer.parseInt(resArr[0]));
                                    MyApp.getInstance().setWorkIndex(Integer.parseInt(resArr[1]));
                                    MyApp.getInstance().setTalkIndex(Integer.parseInt(resArr[2]));
                                }
                            }
                        }
                    }
                }));

        // 初始化获取防丢器是否开启
        MyApp.post(HttpConfig.GET_ANTIDROP, "getantidrop", params,
                new MyResponseListener(SettingActivity.this,
                        new VolleyCallback() {
                            @Override
                            public void onResponse(JSONObject obj) {
                                if (obj != null) {
                                    // Only d equal to 1 turns the toggle on; 0, any other value,
                                    // or a missing key (optInt then gives 0) turns it off. Both
                                    // branches end with toggleByMan true, and that is what enables
                                    // posting on later user taps.
                                    int result = obj
                                            .optInt("d");
                                    if (result == 1) {
                                        toggleByMan = false;
                                        tgl_antidrop.setChecked(true);
                                        toggleByMan = true;
                                    } else {
                                        toggleByMan = false;
                                        tgl_antidrop.setChecked(false);
                                        toggleByMan = true;
                                    }
                                }
                            }
                        }));
    }

    /**
     * Dispatches on the clicked view's id: the first four rows open their screens with an explicit
     * intent, the shutdown and reset rows send nothing until OK is pressed in the dialog, and
     * other ids do nothing.
     */
    public void doClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_alarmmode:
                intent.setClass(this, AlarmModeActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_talkmode:
                intent.setClass(this, TalkModeActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_workmode:
                intent.setClass(this, WorkModeActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_antilost:
                intent.setClass(this, BluetoothActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_shutdown_watch:
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_warning)
                        .setTitle(R.string.warning).setMessage(R.string.sure2_turnoff)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                turnOffWatch();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; no request is sent.
                        dialog.dismiss();
                    }
                }).create().show();
                break;
            case R.id.tv_reset:
                new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.reset_all)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetAll();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭手表
     */
    private void turnOffWatch() {
        // Posts tsn with status "true" to the shutdown endpoint; the reply's d text is shown as a
        // toast, and a null reply object shows nothing.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        params.put("status", "true");
        MyApp.post(HttpConfig.TURNOFF_WATCH, "turnoffwatch", params, new MyResponseListener(
                this, new VolleyCallback() {
            @Override
            public void onResponse(JSONObject obj) {
                if (obj != null) {
                    String result = obj.optString("d");
                    if (result != null) {
                        Toast.makeText(SettingActivity.this, result, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(SettingActivity.this, getResources().getString(R.string.generic_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }));
    }

    /**
     * 恢复出厂值
     */
    private void resetAll() {
        // Sends only tsn; as with shutdown, the server's reply text is shown as it is.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        MyApp.post(HttpConfig.RESET_ALL, "reset", params, new MyResponseListener(this,
                new VolleyCallback() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (obj != null) {
                            String result = obj.optString("d");
                            if (result != null) {
                                Toast.makeText(SettingActivity.this, result,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingActivity.this, getResources().getString(R.string.generic_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }
}
