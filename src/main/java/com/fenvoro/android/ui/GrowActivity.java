/*
 * Shows the device's flower count as a rating bar and sends user changes to the server. On
 * creation the current count is fetched, and the bar is set if the count is in range. Each change
 * the user makes posts the new whole-star value, and the server's reply text is shown as a toast.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.Toast;

import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.VolleyCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class GrowActivity extends Activity {
    private RatingBar ratingbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grow);
        ratingbar = (RatingBar) findViewById(R.id.ratingbar);
        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar rb, float value, boolean fromUser) {
                // Fractional ratings are truncated, so 3.5 stars sends 3. Only the user's changes are sent.
                if (fromUser)
                    setFlower((int) value);
            }
        });
        initData();
    }

    private void initData() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        MyApp.post(HttpConfig.GET_FLOWER, "getflower", params, new MyResponseListener(this, new VolleyCallback() {

            @Override
            public void onResponse(JSONObject obj) {
                if (obj != null) {
                    int result = obj.optInt("d");
                    // Only 0 to 5 is accepted, and a missing "d" reads as 0.
                    if (result < 0 || result > 5) {
                        Toast.makeText(GrowActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    } else {
                        // setRating reports fromUser as false, so showing the fetched count does
                        // not post it back.
                        ratingbar.setRating(result);
                    }
                }
            }
        }));
    }

    private void setFlower(int count) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tsn", MyApp.getInstance().getTsn());
        // The count is sent as decimal text, for example "3".
        params.put("count", count + "");
        MyApp.post(HttpConfig.SET_FLOWER, "setflower", params, new MyResponseListener(this, new VolleyCallback() {

            @Override
            public void onResponse(JSONObject obj) {
                if (obj != null) {
                    // optString gives an empty string when "d" is missing, and that empty text is
                    // shown as it is.
                    String result = obj.optString("d");
                    if (result != null)
                        Toast.makeText(GrowActivity.this, result, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(GrowActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
            }
        }));

    }

}
