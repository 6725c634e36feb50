/*
 * Shows and edits the current member's profile: name, gender, age, height, weight, phone and
 * portrait. On create it loads the cached portrait and asks the server for the profile, then fills
 * the fields from the reply. The action bar switches between view and edit mode. isEditing gates
 * both which widgets are enabled and whether doClick opens its pickers. Leaving edit mode calls
 * saveUserinfo, which writes the values to the "options" preferences and posts them. Portrait
 * changes go through album or camera-then-crop intents; onActivityResult stores the result under
 * the tsn and shows it.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.bean.UserInfo;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.ImgUtils;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.CircleImageView;
import com.fenvoro.android.widget.ContextMenuPopWindow;
import com.fenvoro.android.widget.MyActionBar;
import com.fenvoro.android.widget.MyActionBar.ActionBarType;
import com.fenvoro.android.widget.NumberPopWindow;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoActivity extends Activity {

	private CircleImageView img_portrait;

	/**
	 * True only while in edit mode; setEnable mirrors it onto the widgets, and every picker branch
	 * in doClick checks it again.
	 */
	private boolean isEditing;

	private EditText txt_username;
	private TextView tv_gender;
	private TextView tv_age;
	private TextView tv_height;
	private TextView tv_weight;
	private EditText txt_phonenum;

	private MyActionBar myActionbar;

	/**
	 * Holds the last saved profile under the "userinfo_*" keys and the phone under "monitorNum";
	 * the number pickers read their start values from here.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);

		sp = getSharedPreferences("options", Context.MODE_PRIVATE);

		// initViews must come first because setPortrait and the getUserinfo response write into
		// the views it looks up. sp is assigned above because that response also reads and writes
		// it.
		initViews();
		setPortrait();
		getUserinfo();
	}

	private void initViews() {
		isEditing = false;

		img_portrait = (CircleImageView) findViewById(R.id.img_portrait);

		txt_username = (EditText) findViewById(R.id.txt_username);

		tv_gender = (TextView) findViewById(R.id.tv_gender);

		tv_age = (TextView) findViewById(R.id.tv_age);

		tv_height = (TextView) findViewById(R.id.tv_height);

		tv_weight = (TextView) findViewById(R.id.tv_weight);

		txt_phonenum = (EditText) findViewById(R.id.txt_phonenum);

		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);

		// Starts in view mode, so nothing can be edited until the action bar is tapped.
		setEnable(isEditing);

		myActionbar.setActionClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the mode. In edit mode the title shows edit and the action shows
				// save; in view mode the action shows edit.
				isEditing = !isEditing;
				setEnable(isEditing);
				if (isEditing) {
					myActionbar.setTitle(R.string.edit);
					myActionbar.setAction(ActionBarType.TEXT, R.string.save);
				} else {
					myActionbar.setTitle(R.string.userinfo);
					myActionbar.setAction(ActionBarType.TEXT, R.string.edit);

					// The mode has already switched back to view at this point; saveUserinfo
					// switches it back to edit if the phone is rejected.
					saveUserinfo();
				}
			}
		});
	}

	private void setEnable(boolean enable) {
		// The text fields are disabled outright, while the portrait and the four picker rows are
		// only made unclickable.
		if (enable) {
			img_portrait.setClickable(true);
			txt_username.setEnabled(true);
			tv_gender.setClickable(true);
			tv_age.setClickable(true);
			tv_height.setClickable(true);
			tv_weight.setClickable(true);
			txt_phonenum.setEnabled(true);
		} else {
			img_portrait.setClickable(false);
			txt_username.setEnabled(false);
			tv_gender.setClickable(false);
			tv_age.setClickable(false);
			tv_height.setClickable(false);
			tv_weight.setClickable(false);
			txt_phonenum.setEnabled(false);
		}
	}

	private void setPortrait() {
		// Loads the portrait last written by onActivityResult, keyed by the tsn. If none is
		// cached, the layout's default image stays.
		Bitmap img = ImgUtils.getLocalImage("portrait", MyApp
				.getInstance().getTsn());
		if (img != null) {
			img_portrait.setImageBitmap(img);
		}
	}

	private void getUserinfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("MemberName", MyApp.getInstance().getTsn());

		MyApp.post(HttpConfig.GET_USERINFO, "getuserinfo", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// The explicit null fallback means a reply without "d" reaches the
							// error toast. When present, "d" is itself a JSON string that Gson
							// turns into UserInfo.
							String result = obj.optString("d", null);
							if (result != null) {
								UserInfo user = new Gson().fromJson(result,
										UserInfo.class);
								if (user != null) {
									txt_username.setText(user.getName() == null ? ""
											: user.getName());
									tv_gender.setText(user.getSex());
									// Zero counts as unset, so an age, height or weight of 0 shows
									// blank rather than "0"; an age of 7 shows "7".
									tv_age.setText(user.getAge() == 0 ? ""
											: user.getAge() + "");

									tv_height.setText(user.getHeight() == 0 ? ""
											: user.getHeight() + "");

									tv_weight.setText(user.getWeight() == 0 ? ""
											: user.getWeight() + "");

									String phone = user.getPhone();
									// A phone that passes isMobileNO replaces the cached
									// monitorNum. Otherwise the cached number is shown, or blank
									// if none was ever stored.
									if (PhoneUtils.isMobileNO(phone)) {
										txt_phonenum.setText(phone);
										sp.edit()
												.putString("monitorNum", phone)
												.commit();
									} else {
										txt_phonenum.setText(sp.getString(
												"monitorNum", ""));
									}
								}
							} else {
								Toast.makeText(UserInfoActivity.this,
										R.string.generic_error, Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				}));
	}

	/**
	 * Nothing is stored or sent unless the phone passes isMobileNO; an invalid phone keeps the
	 * screen in edit mode.
	 */
	private void saveUserinfo() {
		// Values are read as displayed text, so a blank picker row is stored and sent as an empty
		// string.
		String name = txt_username.getText().toString();
		String gender = tv_gender.getText().toString();
		String age = tv_age.getText().toString();
		String weight = tv_weight.getText().toString();
		String height = tv_height.getText().toString();
		String phone = txt_phonenum.getText().toString();

		if (!PhoneUtils.isMobileNO(phone)) {
			Toast.makeText(UserInfoActivity.this, R.string.invalid_num,
					Toast.LENGTH_SHORT).show();
			isEditing = true;
			setEnable(true);
			myActionbar.setTitle(R.string.edit);
			myActionbar.setAction(ActionBarType.TEXT, R.string.save);
			return;
		}

		// commit writes synchronously and runs before the request, so the local copy is kept
		// whatever the server replies. These keys later seed the pickers in doClick.
		sp.edit().putString("userinfo_name", name)
				.putString("userinfo_gender", gender)
				.putString("userinfo_age", age)
				.putString("userinfo_weight", weight)
				.putString("userinfo_height", height)
				.putString("monitorNum", phone).commit();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("MemberName", MyApp.getInstance().getTsn());
		params.put("Name", name);
		params.put("Sex", gender);
		params.put("Age", age);
		params.put("Weight", weight);
		params.put("Phone", phone);
		params.put("height", height);

		MyApp.post(HttpConfig.SET_USERINFO, "setuserinfo", params,
				new MyResponseListener(this, new VolleyCallback() {

					@Override
					public void onResponse(JSONObject obj) {
						if (obj != null) {
							// The server's "d" text is shown as the save result as it stands.
							String result = obj.optString("d", null);
							if (result != null) {
								Toast.makeText(UserInfoActivity.this, result,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserInfoActivity.this,
										R.string.generic_error,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}));
	}

	public void doClick(View v) {
		switch (v.getId()) {
		case R.id.img_portrait:
			// Both menu choices lead to onActivityResult: the album directly, the camera by way of
			// doCropPhoto.
			if (isEditing) {
				final ContextMenuPopWindow getPicPopwindow = new ContextMenuPopWindow(
						UserInfoActivity.this);
				getPicPopwindow.setButtonOneText(getString(R.string.from_album));
				getPicPopwindow
						.setButtonTwoText(getString(R.string.from_camera));
				getPicPopwindow.setButtonsOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								pickPictureFromAlbum();
								getPicPopwindow.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								pickPictureFromCamera();

								getPicPopwindow.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								getPicPopwindow.dismiss();
							}
						});

				getPicPopwindow
						.setAnimationStyle(R.style.popWindow_animation);
				getPicPopwindow.showAtLocation(
						(View) findViewById(R.id.layout_userinfo),
						Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			}
			break;
		// Gender is kept as the localized male or female string shown in the row, and saveUserinfo
		// sends that text unchanged.
		case R.id.tv_gender:
			if (isEditing) {
				final ContextMenuPopWindow genderPopwindow = new ContextMenuPopWindow(
						UserInfoActivity.this);
				genderPopwindow.setButtonOneText(getString(R.string.male));
				genderPopwindow.setButtonTwoText(getString(R.string.female));
				genderPopwindow
						.setButtonsOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								tv_gender.setText(getString(R.string.male));
								genderPopwindow.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								tv_gender.setText(getString(R.string.female));
								genderPopwindow.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								genderPopwindow.dismiss();
							}
						});

				genderPopwindow
						.setAnimationStyle(R.style.popWindow_animation);
				genderPopwindow.showAtLocation(
						(View) findViewById(R.id.layout_userinfo),
						Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.tv_age:
			if (isEditing) {
				// The picker starts at the last saved age, or at 3 if nothing was saved. Its range
				// is 3 to 18.
				String userinfo_age = sp.getString("userinfo_age", "");
				int age = 3;
				if (!TextUtils.isEmpty(userinfo_age))
					age = Integer.parseInt(userinfo_age);

				final NumberPopWindow np = new NumberPopWindow(
						UserInfoActivity.this);
				np.setValues(3, 18);
				np.setinitValue(age);
				np.setUnit(getResources().getString(R.string.age_unit));
				np.setButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						tv_age.setText(np.getSelectedValue());
						np.dismiss();
					}
				});
				np.setAnimationStyle(R.style.popWindow_animation);
				np.showAtLocation((View) findViewById(R.id.layout_userinfo),
						Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.tv_height:
			if (isEditing) {
				String userinfo_height = sp.getString("userinfo_height", "");
				// The picker starts at the saved height, or at 30 when none was saved, within a
				// range of 30 to 180.
				int height = 30;
				if (!TextUtils.isEmpty(userinfo_height))
					height = Integer.parseInt(userinfo_height);

				final NumberPopWindow np = new NumberPopWindow(
						UserInfoActivity.this);
				np.setValues(30, 180);
				np.setinitValue(height);
				np.setUnit(getResources().getString(R.string.height_unit));
				np.setButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						tv_height.setText(np.getSelectedValue());
						np.dismiss();
					}
				});
				np.setAnimationStyle(R.style.popWindow_animation);
				np.showAtLocation((View) findViewById(R.id.layout_userinfo),
						Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			}
			break;
		case R.id.tv_weight:
			if (isEditing) {
				String userinfo_weight = sp.getString("userinfo_weight", "");
				// The picker starts at the saved weight, or at 10 when none was saved, within a
				// range of 10 to 70.
				int weight = 10;
				if (!TextUtils.isEmpty(userinfo_weight))
					weight = Integer.parseInt(userinfo_weight);

				final NumberPopWindow np = new NumberPopWindow(
						UserInfoActivity.this);
				np.setValues(10, 70);
				np.setinitValue(weight);
				np.setUnit(getResources().getString(R.string.weight_unit));
				np.setButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						tv_weight.setText(np.getSelectedValue());
						np.dismiss();
					}
				});
				np.setAnimationStyle(R.style.popWindow_animation);
				np.showAtLocation((View) findViewById(R.id.layout_userinfo),
						Gravity.BOTTOM | Gravity.CENTER, 0, 0);
			}
			break;

		default:
			break;
		}
	}

	// ---------------------------------------------------------------------------
	// ---------- pick portrait image from album or camera
	// ---------------------------------------------------------------------------
	private final int TAKE_PICTURE_FROM_ALBUM = 1;
	/**
	 * Request codes that onActivityResult branches on: album pick 1, camera 2, crop 3.
	 */
	private final int TAKE_PHOTO_WITH_DATA = 2;
	private final int CROP_PICTRUE = 3;

	private void pickPictureFromCamera() {

		// With no output URI, the camera returns only a small bitmap in the "data" extra.
		// onActivityResult passes that bitmap on to doCropPhoto.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		startActivityForResult(intent, TAKE_PHOTO_WITH_DATA);
	}

	private void doCropPhoto(Bitmap data) {

		// Asks for a square 150x150 crop whose result comes back inline (return-data) in the
		// "data" extra under CROP_PICTRUE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.putExtra("data", data);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, CROP_PICTRUE);
	}

	private void pickPictureFromAlbum() {

		Intent intent = new Intent();
		// Carries the same crop extras as doCropPhoto, so the picker can return a 150x150 bitmap
		// in "data". No separate crop step follows an album pick.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, TAKE_PICTURE_FROM_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that is not RESULT_OK, or has no data or bitmap, leaves the portrait unchanged.
		if (resultCode == RESULT_OK && requestCode == TAKE_PICTURE_FROM_ALBUM) {
			if (data != null) {

				try {

					Bitmap image = data.getParcelableExtra("data");
					if (image != null) {
						// The image is saved first and then reloaded, so the view shows exactly
						// what setPortrait will load next time.
						ImgUtils.saveImage2Sdcard(image,
								"portrait", MyApp.getInstance()
										.getTsn());
						img_portrait.setImageBitmap(ImgUtils.getLocalImage(
								"portrait", MyApp.getInstance()
										.getTsn()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == TAKE_PHOTO_WITH_DATA) {
			if (data != null) {
				// The camera bitmap itself is never saved; only the cropped result that comes back
				// under CROP_PICTRUE is stored.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null)
					doCropPhoto(photo);
			}
		}

		else if (resultCode == RESULT_OK && requestCode == CROP_PICTRUE) {
			if (data != null) {
				try {

					Bitmap image = data.getParcelableExtra("data");
					if (image != null) {
						ImgUtils.saveImage2Sdcard(image,
								"portrait", MyApp.getInstance()
										.getTsn());
						img_portrait.setImageBitmap(ImgUtils.getLocalImage(
								"portrait", MyApp.getInstance()
										.getTsn()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
