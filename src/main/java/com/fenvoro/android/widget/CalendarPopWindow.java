/*
 * Popup window holding a DatePicker limited to the span from 30 days ago up to now, plus a save
 * button. The constructor inflates the layout, seeds the selection with today, and keeps a
 * yyyy-MM-dd string in step with the picker through its change listener. A caller attaches the
 * save button's listener and reads getSelectedDay from inside it. The window spans the full width
 * and is focusable, so it receives input while shown.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.jalravik.android.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarPopWindow extends PopupWindow
{
    private View rootView;
    private DatePicker datepicker;
    /**
     * Selected day as a zero-padded yyyy-MM-dd string. Calendar months start at 0, so one is
     * added, which turns month index 2 into "03".
     */
    private String date;
    private Button btn_save;

    private Activity mActivity;

    public CalendarPopWindow(Activity activity)
    {
        super(activity);

        mActivity = activity;

        LayoutInflater mInflater = (LayoutInflater) mActivity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(R.layout.calendar, null, false);
        btn_save = (Button) rootView.findViewById(R.id.btn_save);

        datepicker = (DatePicker) rootView.findViewById(R.id.datepicker);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        date = String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                             calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        //set maximum date to current date
        datepicker.setCalendarViewShown(false);
        datepicker.setMaxDate(calendar.getTimeInMillis());
        //set minimum date to (current date - 30 days)
        datepicker.setMinDate(calendar.getTimeInMillis() - 1000L * 60 * 60 * 24 * 30);
        // The picker is given Calendar's zero-based month directly; only the stored string is
        // shifted by one.
        datepicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth)
                            {
                                date = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                            }
                        });

        setContentView(rootView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
    }

    /**
     * Returns today's date until the user changes the picker, because the change listener is the
     * only other writer of date.
     */
    public String getSelectedDay()
    {
        return date;
    }

    public void setButtonOnClickListener(View.OnClickListener btnOneClick)
    {
        btn_save.setOnClickListener(btnOneClick);
    }
}
