/*
 * Bottom popup holding a NumberPicker, a unit label and a save button whose listener the caller
 * supplies. setValues must come before setinitValue, since setinitValue checks against the stored
 * bounds, which start at zero. The caller reads getSelectedValue, usually from the save listener;
 * it stays null until a valid initial value is set or the picker is moved.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalravik.android.R;

public class NumberPopWindow extends PopupWindow {
    
	
	private Activity mActivity;
	private View rootView;
	private Button btn_save;
	private NumberPicker numberpicker;
	private TextView tv_unit;
	
	private String value;
	private int maxval;
	private int minval;
	
	public NumberPopWindow(Activity activity)
	{
		super(activity);
		
		mActivity = activity;
		
		rootView =  ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.number_picker, null, false);
		btn_save = (Button) rootView.findViewById(R.id.btn_save);
		numberpicker = (NumberPicker) rootView.findViewById(R.id.numberpicker);
		tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
		
		numberpicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

			@Override
			public void onValueChange(NumberPicker np, int oldVal,
					int newVal) {
				// Every scroll step overwrites value, so it always holds the last value the user
				// reached.
				value = String.valueOf(newVal);
			}});
		
		setContentView(rootView);
	    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Focusable lets the popup take input focus, so the picker can be scrolled and the back
	    // key reaches the popup.
	    setFocusable(true);
	}
	
	public void setUnit(String unit)
	{
		tv_unit.setText(unit);
	}
	
	
	public void setValues(int minValue,int maxVaule)
	{
		this.minval = minValue;
		this.maxval = maxVaule;
		
		numberpicker.setMinValue(minValue);
		numberpicker.setMaxValue(maxVaule);
	}
	 
	public void setinitValue(int val)
	{
		// An out-of-range value is ignored, leaving both the picker and the selected value
		// unchanged.
		if(val >= this.minval && val <= this.maxval){
			numberpicker.setValue(val);
			value = String.valueOf(val);
		}
	}
	
	public String getSelectedValue()
	{
		return value;
	}
	
	public void setButtonOnClickListener(View.OnClickListener btnOneClick)
	{
		btn_save.setOnClickListener(btnOneClick);
	}
	
	
}
