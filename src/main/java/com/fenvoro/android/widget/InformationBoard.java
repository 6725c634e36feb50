/*
 * Compound view that inflates a status panel into itself and exposes setters for online state,
 * last online time, battery, last locate time, locate type, address and a counter. Every setter
 * except setCounter restarts a shared blink animation on the field it changed, so the user sees
 * which value was just updated. The Context passed to either constructor must be an Activity,
 * because it is cast and kept as a weak reference for loading strings. Null or out-of-range inputs
 * are skipped, and the previous text stays on screen.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalravik.android.R;

import java.lang.ref.WeakReference;

public class InformationBoard extends RelativeLayout
{
    private TextView tv_status;
    private TextView tv_lastonline;
    private TextView tv_battery;
    private TextView tv_lastlocate;
    private TextView tv_locatetype;
    private TextView tv_address;
    private TextView tv_counter;
    private ImageView btn_locate;
    private Animation animBlink;

    /**
     * Held weakly, but several setters dereference it without a check, so the board should only be
     * updated while its Activity exists.
     */
    private WeakReference<Activity> mActivity;

    public InformationBoard(Context context)
    {
        super(context);
        mActivity = new WeakReference<Activity>((Activity) context);
        init();
    }

    public InformationBoard(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mActivity = new WeakReference<Activity>((Activity) context);
        init();
    }

    private void init()
    {
        // attachToRoot is true, so the layout's children become children of this board. That is
        // why calling findViewById on this board also finds tv_locatetype.
        View infoboard = LayoutInflater.from(mActivity.get()).inflate(R.layout.infoboard, this, true);
        // Loaded once and reused for the blink on every field.
        animBlink = AnimationUtils.loadAnimation(mActivity.get(), R.anim.blink);

        tv_status = (TextView) infoboard.findViewById(R.id.tv_status);
        tv_lastonline = (TextView) infoboard.findViewById(R.id.tv_lastonline);
        tv_battery = (TextView) infoboard.findViewById(R.id.tv_battery);
        tv_lastlocate = (TextView) infoboard.findViewById(R.id.tv_lastlocate);
        tv_locatetype = (TextView) findViewById(R.id.tv_locatetype);
        tv_address = (TextView) infoboard.findViewById(R.id.tv_address);
        btn_locate = (ImageView) infoboard.findViewById(R.id.btn_locate);
        tv_counter = (TextView) infoboard.findViewById(R.id.tv_counter);
    }

    public void setOnlineStatus(int status)
    {
        // Status codes: 1 shows online, 2 shows not activated, and any other value, including 0 or
        // a negative number, shows offline.
        if (status == 1) {
            tv_status.setText(mActivity.get().getString(R.string.online));
        }
        else if (status == 2) {
            tv_status.setText(mActivity.get().getString(R.string.nonactivate));
        }
        else {
            tv_status.setText(mActivity.get().getString(R.string.offline));
        }

        tv_status.startAnimation(animBlink);
    }

    public void setLastOnlineTime(String time)
    {
        if (time != null) {
            tv_lastonline.setText(time);
            tv_lastonline.startAnimation(animBlink);
        }
    }

    public void setBattery(int battery)
    {
        // Only values from 1 to 100 are shown, so 57 becomes "57%". A 0 or any out-of-range value
        // keeps the old text and does not blink.
        if (battery > 0 && battery <= 100) {
            tv_battery.setText(String.format("%d%%", battery));
            tv_battery.startAnimation(animBlink);
        }
    }

    public void setLastLocateTime(String time)
    {
        if (time != null) {
            tv_lastlocate.setText(time);
            tv_lastlocate.startAnimation(animBlink);
        }
    }

    public void setLocateType(String type)
    {
        // type must not be null, since contains is called on it. Any text containing "GPS", such
        // as "AGPS", gets the gps label after the locate_type prefix. Everything else, including a
        // lowercase "gps", gets the lbs label.
        if (type.contains("GPS")) {
            tv_locatetype.setText(mActivity.get().getString(R.string.locate_type)
                                  + mActivity.get().getString(R.string.gps));
        }
        else {
            tv_locatetype.setText(mActivity.get().getString(R.string.locate_type)
                                  + mActivity.get().getString(R.string.lbs));
        }

        tv_locatetype.startAnimation(animBlink);
    }

    public void setAddress(String address)
    {
        if (address != null) {
            tv_address.setText(address);
            tv_address.startAnimation(animBlink);
        }
    }

    public void setCounter(int counter)
    {
        // The first call reveals the counter if the layout had it hidden.
        if (tv_counter.getVisibility() == View.GONE) {
            tv_counter.setVisibility(View.VISIBLE);
        }

        // Zero-padded to three digits, so 7 becomes "007" and 42 becomes "042". A value such as
        // 1234 keeps all four of its digits.
        tv_counter.setText(String.format("%03d", counter));
    }

    public void setLocateButtonClickListener(View.OnClickListener listener)
    {
        btn_locate.setOnClickListener(listener);
    }
}
