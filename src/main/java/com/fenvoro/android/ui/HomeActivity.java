/*
 * Home screen for the one device whose tsn `MyApp` holds. It shows the device's last location on a
 * map, plus its online status, battery and mode on an information board, and offers a collapsible
 * menu leading to other screens. `initData` sends four independent requests whose callbacks each
 * update their own part of the screen. It runs on every `onResume` and on every press of the
 * locate button. The guardian's number is kept under "monitorNum" in the "options" preferences:
 * `getMonitorNumber` fills it from the server, and `call` reads it, edits it and pushes changes
 * back. The map view receives each lifecycle callback of the activity.
 */
package com.fenvoro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.LocationEntity;
import com.fenvoro.android.services.PullMsgService;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.ImgUtils;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.SoundPlayer;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.CircleImageView;
import com.fenvoro.android.widget.InformationBoard;
import com.fenvoro.android.widget.MyMapZoomBar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the view references bound in `init`; the response callbacks and `toggle` write to them.
 */
public class HomeActivity extends ActionBarActivity {

  private InformationBoard infoBoard;
  private ImageView btn_message;
  private SoundPlayer soundPlayer;
  private MyMapZoomBar myMap;
  private TextView tv_title;
  private CircleImageView img_portrait;
  // 菜单是否收起
  private boolean isCollapsed;
  // 记录第一次点击返回键的时间
  private long keyPressTime = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 设置页面
    setContentView(R.layout.activity_home);
    // 隐藏ActionBar
    getSupportActionBar().hide();
    // 使地图支持OnCreate函数
    myMap = (MyMapZoomBar) findViewById(R.id.myMap);
    // The map view is handed the saved state here, and the other lifecycle methods forward their
    // matching calls, so it can restore and release its resources along with the activity.
    myMap.onActivityCreate(savedInstanceState);

    // `init` binds the views that the `initData` callbacks write to. The first data load comes
    // from `onResume`, which runs after `onCreate`.
    init();

    // 新机器监护人号码获取
    getMonitorNumber();
    // 启动PullMsgService
    setPullMsgService();
  }

  /**
   * 初始化
   */
  private void init() {
    isCollapsed = true;
    tv_title = (TextView) findViewById(R.id.tv_title);
    tv_title.setText(getString(R.string.app_name));
    img_portrait = (CircleImageView) findViewById(R.id.img_portrait);
    // The portrait is read from local storage under "portrait" and the current tsn. When nothing
    // is stored, the image set in the layout stays.
    Bitmap img = ImgUtils.getLocalImage("portrait", MyApp
        .getInstance().getTsn());
    if (img != null) {
      img_portrait.setImageBitmap(img);
    }
    infoBoard = (InformationBoard) findViewById(R.id.infoboard);
    // 定位按钮
    infoBoard.setLocateButtonClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The player is kept in a field so onPause, or the next press, can release it.
        if (soundPlayer != null) {
          soundPlayer.release();
        }
        soundPlayer = new SoundPlayer(HomeActivity.this);
        soundPlayer.playSingleSound(R.raw.getlocation, 1000, false);
        // Each press refetches location, online status, battery and modes together.
        initData();
      }
    });
    btn_message = (ImageView) findViewById(R.id.btn_message);
  }

  /**
   * 获取监护人号码
   */
  private void getMonitorNumber() {
    HashMap<String, String> params = new HashMap<>();
    params.put("tsn", MyApp.getInstance().getTsn());
    // The reply is stored only when it passes the mobile-number check, so a bad or empty reply
    // keeps whatever number was stored before. `call` prefills its dialog from this value.
    MyApp.post(HttpConfig.GET_WATCH_PHONE, "getuserinfo", params,
        new MyResponseListener(this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              String result = obj.optString("d");
              if (result != null && PhoneUtils.isMobileNO(result)) {
                getSharedPreferences("options", MODE_PRIVATE).edit()
                    .putString("monitorNum", result).commit();
              }
            }
          }
        }));
  }

  /**
   * 保存监护人号码
   */
  private void saveMonitorNumber(String phoneNum) {
    HashMap<String, String> params = new HashMap<>();
    params.put("tsn", MyApp.getInstance().getTsn());
    params.put("watchPhone", phoneNum);
    // Only `call` sends this request, and only when the entered number differs from the stored
    // one. The toast shows whatever text the server returns in "d".
    MyApp.post(HttpConfig.SET_WATCH_PHONE, "setwatchphone", params,
        new MyResponseListener(this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              String result = obj.optString("d");
              if (result != null) {
                Toast.makeText(HomeActivity.this, result, Toast.LENGTH_SHORT)
                    .show();
              } else {
                Toast.makeText(HomeActivity.this, R.string.generic_error,
                    Toast.LENGTH_SHORT).show();
              }
            }
          }
        }));
  }

  /**
   * 刷新定位、在线状态、电量和模式
   */
  private void initData() {
    HashMap<String, String> params = new HashMap<>();
    // All four requests share this params map holding only the tsn. Their replies can arrive in
    // any order, and each callback touches only its own part of the board or title.
    params.put("tsn", MyApp.getInstance().getTsn());
    // 最后一次定位
    MyApp.post(HttpConfig.GET_LOCATION, "getlocation", params,
        new MyResponseListener(this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              String result = obj.optString("d");
              if (result != null) {
                // A plain message instead of a location (none yet) leaves the board as it is.
                try {
                  // "d" carries a JSON-encoded location object. Fields it lacks come through as
                  // null, which `setLocation` replaces with empty text.
                  LocationEntity locationInfo = new Gson().fromJson(result,
                      LocationEntity.class);
                  setLocation(locationInfo);
                } catch (JsonSyntaxException e) {
                }
              }
            }
          }
        }));

    // 在线状态
    MyApp.post(HttpConfig.GET_ONLINE_STATUS, "getonlinestatus", params,
        new MyResponseListener(this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              String result = obj.optString("d");
              if (result != null && result.contains("IsOnline")) {
                int index = result.indexOf("IsOnline");
                // The status digit is read by position rather than by parsing JSON. In a reply
                // starting {"IsOnline":1, the key begins at index 2, so start is 12 and end is 13,
                // which picks the character right after the quote and colon, giving 1.
                int start = index + 10;
                int end = index + 11;
                // If that character is not a digit, or the reply has no "IsOnline", the board keeps
                // its previous online status.
                try {
                  int onlineStatus = Integer.parseInt(result.substring(start,
                      end));
                  infoBoard.setOnlineStatus(onlineStatus);
                } catch (NumberFormatException e) {
                  // 无法解析时保持原状态
                }
              }
            }
          }
        }));

    // 电量
    MyApp.post(HttpConfig.GET_BATTERY, "getbattery", params,
        new MyResponseListener(this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              // A missing or non-numeric "d" gives a battery level of 0.
              int result = obj.optInt("d", 0);
              infoBoard.setBattery(result);
            }
          }
        }));

    MyApp.post(HttpConfig.GET_MODES, "getmodes", params, new MyResponseListener(
        this, new VolleyCallback() {
          @Override
          public void onResponse(JSONObject obj) {
            if (obj != null) {
              String result = obj.optString("d");
              if (result != null) {
                // "d" holds the alarm, work and talk indices, comma-separated. For "1,0,2" the
                // alarm index becomes 1, the work index 0 and the talk index 2; a reply without
                // exactly three parts leaves all three unchanged.
                String[] resArr = result.split(",");
                if (resArr.length == 3) {
                  MyApp.getInstance().setAlarmIndex(
                      Integer.parseInt(resArr[0]));
                  MyApp.getInstance().setWorkIndex(Integer.parseInt(resArr[1]));
                  MyApp.getInstance().setTalkIndex(Integer.parseInt(resArr[2]));
                }
              }
              // This check runs even when the indices were not updated, using the last stored work
              // index. An index of 0 swaps the title for a blinking SOS text; any other value
              // restores the app name and stops the blink.
              if (MyApp.getInstance().getWorkIndex() == 0) {
                Animation anim_blink = AnimationUtils.loadAnimation(
                    HomeActivity.this, R.anim.blink_infinite);
                tv_title.setText(getString(R.string.sos));
                tv_title.startAnimation(anim_blink);
              } else {
                tv_title.setText(getString(R.string.app_name));
                tv_title.clearAnimation();
              }
            }
          }
        }));
  }

  @Override
  protected void onResume() {
    super.onResume();
    myMap.onActivityResume();
    initData();
    SharedPreferences sp = getSharedPreferences("options", MODE_PRIVATE);
    // The message button shows its highlighted level 1 only when the last notification time is
    // later than the last read time. With neither value stored, the defaults give 0 > 1000, which
    // is false, so level 0 is shown.
    long readTime = sp.getLong("read_msg_time", 1000);
    long notifyTime = sp.getLong("notify_time", 0);
    if (notifyTime > readTime) {
      btn_message.setImageLevel(1);
    } else {
      btn_message.setImageLevel(0);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    myMap.onActivityPause();
    // Frees the player created by the locate button. The field is not cleared, so the next press
    // releases it again before creating a new one.
    if (soundPlayer != null) {
      soundPlayer.release();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    myMap.onActivitySaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    myMap.onActivityDestroy();
    // Drops the reference once the map view has been told to destroy itself.
    myMap = null;
  }

  /**
   * 后台轮训获取数据的Service
   */
  private void setPullMsgService() {
    // The service is started with the application context rather than the activity.
    PullMsgService.actionStart(getApplicationContext());
  }

  private void setLocation(LocationEntity locationInfo) {
    // A null entity leaves the board and the map marker untouched.
    if (locationInfo == null)
      return;
    LatLng latLng = new LatLng(locationInfo.getGLa(), locationInfo.getGLo());
    // Null text fields become empty strings, so each label shows just its prefix instead of the
    // word null.
    String str = locationInfo.getGPSTime() == null ? "" : locationInfo
        .getGPSTime();
    infoBoard.setLastLocateTime(getString(R.string.lastlocatetime) + str);
    // Without a status, the board keeps its previous locate type.
    if (locationInfo.getStatus() != null) {
      infoBoard.setLocateType(locationInfo.getStatus());
    }
    str = locationInfo.getOnlineTime() == null ? "" : locationInfo
        .getOnlineTime();
    infoBoard.setLastOnlineTime(getString(R.string.lastonlinetime) + str);
    str = locationInfo.getGeoInfo() == null ? "" : locationInfo.getGeoInfo();
    infoBoard.setAddress(getString(R.string.locate_prefix) + str);
    // The marker moves to the reported coordinates even when the text fields were empty.
    myMap.updateMark(latLng);
  }

  public void doClick(View v) {
    // One intent serves every navigation case, which only sets its target class. The call and
    // toggle cases leave it unused.
    Intent intent = new Intent();
    switch (v.getId()) {
    case R.id.btn_message:
      intent.setClass(this, MessageActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_menu:
      intent.setClass(this, MenuActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_setting:
      intent.setClass(this, SettingActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_locate:
      intent.setClass(this, LocateActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_safezone:
      intent.setClass(this, SafezoneActivity.class);
      startActivity(intent);
      break;
    case R.id.btn_call:
      call();
      break;
    case R.id.tv_route:
      intent.setClass(this, RouteActivity.class);
      startActivity(intent);
      break;
    case R.id.tv_toggle:
      toggle();
      break;
    default:
      break;
    }
  }

  public void call() {
    // The dialog is prefilled with the stored guardian number, or left empty if none was saved.
    String monitorNum = getSharedPreferences("options", MODE_PRIVATE)
        .getString("monitorNum", "");
    final View view = LayoutInflater.from(this).inflate(R.layout.call_dialog,
        null);
    EditText et = (EditText) view.findViewById(R.id.dialog_value);
    et.setText(monitorNum);
    String mode;
    // A talk index of 1 titles the dialog as monitoring; any other value titles it as a normal
    // call.
    if (MyApp.getInstance().getTalkIndex() == 1) {
      mode = getString(R.string.call_dialog_title) + getString(R.string.monitor);
    } else {
      mode = getString(R.string.call_dialog_title) + getString(R.string.call);
    }
    new AlertDialog.Builder(this)
        .setIcon(R.drawable.phone_normal)
        .setTitle(mode)
        .setView(view)
        .setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String phoneNum = ((EditText) view
                    .findViewById(R.id.dialog_value)).getText().toString();
                // An invalid number writes a hint into the dialog's layout and places no call.
                if (!PhoneUtils.isMobileNO(phoneNum)) {
                  ((TextView) view.findViewById(R.id.tv_hint))
                      .setText(R.string.invalid_num);
                } else {
                  SharedPreferences sp = getSharedPreferences("options",
                      MODE_PRIVATE);
                  String oldPhoneNum = sp.getString("monitorNum", "");
                  // An unchanged number skips both the local write and the server update, so only
                  // real edits reach the server.
                  if (!oldPhoneNum.equals(phoneNum)) {
                    sp.edit().putString("monitorNum", phoneNum).commit();
                    saveMonitorNumber(phoneNum);
                  }
                  // `ACTION_CALL` dials the number directly instead of opening the dialer, which
                  // requires the CALL_PHONE permission.
                  Intent intent = new Intent(Intent.ACTION_CALL,
                      Uri.parse("tel:" + phoneNum));
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(intent);
                  dialog.dismiss();
                }
              }
            })
        .setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).create().show();
  }

  private void toggle() {
    // Expanding shows the six menu items, relabels the toggle and hides the information board.
    // Collapsing reverses each step, so the board and the menu are never visible together.
    if (isCollapsed) {
      findViewById(R.id.tv_menu).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_setting).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_locate).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_safezone).setVisibility(View.VISIBLE);
      findViewById(R.id.btn_call).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_route).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tv_toggle))
          .setText(getResources().getString(R.string.toggle));
      // `setCompoundDrawables` draws a drawable using its own bounds. Without this `setBounds`
      // call, the icon would have empty bounds and not appear.
      Drawable drawable = getResources().getDrawable(R.drawable.ic_toggle);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(),
          drawable.getMinimumHeight());
      ((TextView) findViewById(R.id.tv_toggle)).setCompoundDrawables(null,
          drawable, null, null);
      infoBoard.setVisibility(View.GONE);
      isCollapsed = false;
    } else {
      findViewById(R.id.tv_menu).setVisibility(View.GONE);
      findViewById(R.id.tv_setting).setVisibility(View.GONE);
      findViewById(R.id.tv_locate).setVisibility(View.GONE);
      findViewById(R.id.tv_safezone).setVisibility(View.GONE);
      findViewById(R.id.btn_call).setVisibility(View.GONE);
      findViewById(R.id.tv_route).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.tv_toggle)).setText("");
      Drawable drawable = getResources().getDrawable(R.drawable.ic_expand);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(),
          drawable.getMinimumHeight());
      ((TextView) findViewById(R.id.tv_toggle)).setCompoundDrawables(null,
          drawable, null, null);
      infoBoard.setVisibility(View.VISIBLE);
      isCollapsed = true;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)
        && event.getAction() == KeyEvent.ACTION_DOWN) {
      // `keyPressTime` starts at 0, so the first back press always only shows the hint and records
      // the time. Suppose it is recorded at t: a second press at t+1500 is within 2000 ms and
      // exits, while one at t+2500 just shows the hint again and restarts the window.
      if (System.currentTimeMillis() - keyPressTime > 2000) {
        Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
        keyPressTime = System.currentTimeMillis();
      } else {
        MyApp.getInstance().exit();
        Intent intent = new Intent(this, LoginActivity.class);
        // `CLEAR_TOP` with the EXIT extra sends control back to an existing `LoginActivity`,
        // removing the activities above it. This activity then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
