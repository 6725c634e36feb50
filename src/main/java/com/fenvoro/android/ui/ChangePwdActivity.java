/*
 * Lets the user change their password from three text fields. Input is checked locally first,
 * against the password the app has stored, for length, for a matching confirmation and for a
 * change from the old value. Only input that passes every check is posted to the server. On the
 * exact success reply, the stored password is updated and the fields are cleared.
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
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePwdActivity extends Activity {

    private EditText txt_old_pwd;
    private EditText txt_new_pwd;
    private EditText txt_confirm_newpwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        txt_old_pwd = (EditText) findViewById(R.id.txt_old_pwd);
        txt_new_pwd = (EditText) findViewById(R.id.txt_new_pwd);
        txt_confirm_newpwd = (EditText) findViewById(R.id.txt_confirm_newpwd);
    }

    /**
     * Only the save button's id triggers a change. Any other id does nothing.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                changePwd();
                break;

            default:
                break;
        }
    }

    private void changePwd() {
        String old_pwd = txt_old_pwd.getText().toString();
        String new_pwd = txt_new_pwd.getText().toString();
        String confirm_new_pwd = txt_confirm_newpwd.getText().toString();
        // All three fields must be non-empty. Otherwise the else branch reports only the first
        // empty field, in the order old, new, confirm.
        if (!TextUtils.isEmpty(old_pwd) && !TextUtils.isEmpty(new_pwd) && !TextUtils.isEmpty(confirm_new_pwd)) {
            // The old password is checked against the copy the app holds, so a wrong entry is
            // rejected without any request.
            if (!MyApp.getInstance().getPwd().equals(old_pwd)) {
                Toast.makeText(this, getResources().getString(R.string.old_pwd_incorrect), Toast.LENGTH_SHORT).show();
                txt_old_pwd.requestFocus();
            } else if (confirm_new_pwd.length() < 6) {
                Toast.makeText(this, R.string.new_pwd_must_gt6, Toast.LENGTH_SHORT).show();
                txt_new_pwd.requestFocus();
            } else if (!confirm_new_pwd.equals(new_pwd)) {
                Toast.makeText(this, getResources().getString(R.string.info_inconformity), Toast.LENGTH_SHORT).show();
                txt_confirm_newpwd.requestFocus();
            } else if (confirm_new_pwd.equals(old_pwd)) {
                Toast.makeText(this, R.string.newpwd_should_notequal_oldpwd, Toast.LENGTH_SHORT).show();
                txt_new_pwd.requestFocus();
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                // The username parameter carries the app's tsn value.
                params.put("username", MyApp.getInstance().getTsn());
                params.put("formerpassword", old_pwd);
                params.put("newspassword", new_pwd);
                MyApp.post(HttpConfig.UPDATE_PASSWORD, "changepwd", params, new MyResponseListener(this,
                        new VolleyCallback() {

                            @Override
                            public void onResponse(JSONObject obj) {
                                if (obj != null) {
                                    String result = obj.optString("d");
                                    if (!TextUtils.isEmpty(result)) {
                                        // Only this exact reply counts as success. The stored
                                        // password then follows the one sent and the fields are
                                        // cleared. Any reply text is shown.
                                        if ("更新成功".equals(result)) {
                                            MyApp.getInstance().setPwd(new_pwd);
                                            txt_old_pwd.setText("");
                                            txt_new_pwd.setText("");
                                            txt_confirm_newpwd.setText("");
                                        }
                                        Toast.makeText(ChangePwdActivity.this, result, Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(ChangePwdActivity.this, getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();

                                }
                            }
                        }));
            }
        } else {
            if (TextUtils.isEmpty(old_pwd)) {
                Toast.makeText(this, R.string.old_pwd_required, Toast.LENGTH_SHORT).show();
                txt_old_pwd.requestFocus();
            } else if (TextUtils.isEmpty(new_pwd)) {
                Toast.makeText(this, R.string.new_pwd_required, Toast.LENGTH_SHORT).show();
                txt_new_pwd.requestFocus();
            } else if (TextUtils.isEmpty(confirm_new_pwd)) {
                Toast.makeText(this, R.string.confirm_new_pwd_required, Toast.LENGTH_SHORT).show();
                txt_confirm_newpwd.requestFocus();
            }
        }
    }
}
