/*
 * Full-width popup offering two configurable buttons and a cancel button. The constructor inflates
 * the layout and finds the three buttons. Callers then set the first two labels and wire all three
 * click listeners before showing it. It is focusable, so it takes key and touch input while open.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.jalravik.android.R;

public class ContextMenuPopWindow extends PopupWindow
{
    private View rootView;

    private Button btn_one;
    private Button btn_two;
    private Button btn_cancel;

    public ContextMenuPopWindow(Activity activity)
    {
        super(activity);
        LayoutInflater mInflater = (LayoutInflater) activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(R.layout.button_popwindow, null, false);

        btn_one = (Button) rootView.findViewById(R.id.btn_one);
        btn_two = (Button) rootView.findViewById(R.id.btn_two);
        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);

        setContentView(rootView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
    }

    /**
     * All three listeners are replaced on every call, so passing null for one removes any listener
     * that button had before.
     */
    public void setButtonsOnClickListener(View.OnClickListener btnOneClick,
                                          View.OnClickListener btnTwoClick,
                                          View.OnClickListener cancelBtnClick)
    {
        btn_one.setOnClickListener(btnOneClick);
        btn_two.setOnClickListener(btnTwoClick);
        btn_cancel.setOnClickListener(cancelBtnClick);
    }

    /**
     * Only the first two buttons have settable labels; the cancel button keeps the text its layout
     * gives it.
     */
    public void setButtonOneText(String text)
    {
        btn_one.setText(text);
    }

    public void setButtonTwoText(String text)
    {
        btn_two.setText(text);
    }
}
