/*
 * Talk mode screen where two toggle buttons act as an either-or choice between call answering
 * (index 0) and monitoring (index 1). The buttons are set from the talk index cached in MyApp, or,
 * while that index is -1, from a fresh getmodes request that also refreshes the alarm and work
 * indices. Tapping the unchecked button switches both buttons and posts the new mode. A success
 * reply stores the new index in the cache, while any other reply resets the buttons to the cached
 * index, so the cache always holds the last mode the server accepted.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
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
 * 对讲模式：来电接听、监听模式
 *
 */
public class TalkModeActivity extends Activity implements View.OnClickListener {

    /**
     * Checked means talk index 1; tgl_call checked means index 0, and setToggleButton keeps one of
     * them checked.
     */
    private ToggleButton tgl_monitor;// 来电监听
    private ToggleButton tgl_call;// 来电接听

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkmode);

        initViews();
    }

    private void initViews() {
        tgl_monitor = (ToggleButton) findViewById(R.id.tgl_monitor);
        tgl_call = (ToggleButton) findViewById(R.id.tgl_call);
        tgl_monitor.setOnClickListener(this);
        tgl_call.setOnClickListener(this);
        // A cached 0 or 1 sets the buttons at once; -1 means the modes were never loaded, so they
        // are fetched; any other value leaves the buttons as the layout sets them.
        int index = MyApp.getInstance().getTalkIndex();
        if (index >= 0 && index < 2) {
            setToggleButton(index);
        } else if (index == -1) {
            // 未初始化状态，那么就要重新获取
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("tsn", MyApp.getInstance().getTsn());
            // Parses d the same way as the settings screen (alarm, work and talk indices, in that
            // order) and applies the talk index only if it is 0 or 1.
            MyApp.post(HttpConfig.GET_MODES, "getmodes", params,
                    new MyResponseListener(this, new VolleyCallback() {
                        @Override
                        public void onResponse(JSONObject obj) {
                            if (obj != null) {
                                String result = obj.optString("d");
                                if (result != null) {
                                    String[] resArr = result.split(",");
                                    if (resArr.length == 3) {
                                        MyApp.getInstance().setAlarmIndex(Integer.parseInt(resArr[0]));
                                        MyApp.getInstance().setWorkIndex(Integer.parseInt(resArr[1]));
                                        MyApp.getInstance().setTalkIndex(Integer.parseInt(resArr[2]));

                                        int index = MyApp.getInstance().getTalkIndex();
                                        if (index >= 0 && index < 2) {
                                            setToggleButton(index);
                                        }
                                    }
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * 0 checks call and unchecks monitor, 1 does the opposite, and any other value, such as an
     * uncached -1, changes neither button.
     */
    private void setToggleButton(int index) {
        if (index == 0) {
            tgl_monitor.setChecked(false);
            tgl_call.setChecked(true);
        } else if (index == 1) {
            tgl_monitor.setChecked(true);
            tgl_call.setChecked(false);
        }
    }

    /**
     * Sends the index together with its name, "call" for 0 and "monitor" for 1; the cache is
     * updated only in the success branch, so a failure can restore the previous buttons.
     */
    private void setTalkMode(final int index) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        params.put("callingPatternsType", "" + index);

        String name = "";
        if (index == 0) {
            name = "call";
        } else if (index == 1) {
            name = "monitor";
        }
        params.put("callingPatternsName", name);
        MyApp.post(HttpConfig.SET_TALKMODE, "settalkmode", params,
                new MyResponseListener(this, new VolleyCallback() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (obj != null) {
                            // The null default makes a missing d key show the generic error
                            // instead of an empty toast.
                            String result = obj.optString("d", null);
                            if (result != null) {
                                // Any other reply puts the buttons back on the cached mode.
                                if ("设置成功".equals(result)) {
                                    MyApp.getInstance().setTalkIndex(index);
                                } else {
                                    setToggleButton(MyApp.getInstance().getTalkIndex());
                                }
                                Toast.makeText(TalkModeActivity.this, result,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TalkModeActivity.this, getResources().getString(R.string.generic_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // ToggleButton flips its checked state before this listener runs, so isChecked is the new
        // state. Tapping the unchecked button checks it, clears the other and posts the mode;
        // tapping the checked button re-checks it without a request, so the active mode cannot be
        // switched off directly.
        switch (v.getId()) {
            case R.id.tgl_monitor:
                if (tgl_monitor.isChecked()) {
                    setToggleButton(1);
                    setTalkMode(1);
                } else {
                    setToggleButton(1);
                }
                break;
            case R.id.tgl_call:
                if (tgl_call.isChecked()) {
                    setToggleButton(0);
                    setTalkMode(0);
                } else {
                    setToggleButton(0);
                }
                break;
            default:
                break;
        }
    }

}
