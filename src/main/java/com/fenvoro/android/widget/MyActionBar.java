/*
 * Custom title bar made of a back button, a title and an optional action item, inflated into this
 * RelativeLayout. Its look can come from XML attributes read in the two-argument constructor, or
 * be set at run time through the setTitle and setAction overloads. The back button always finishes
 * the hosting Activity. The Context must therefore be an Activity, which both constructors cast it
 * to and hold weakly.
 */
package com.fenvoro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalravik.android.R;

import java.lang.ref.WeakReference;

public class MyActionBar extends RelativeLayout
{
    private WeakReference<Activity> mActivity;
    private TextView tv_title;
    private TextView tv_action;
    private ImageButton btn_back;

    /**
     * The order of these constants matches the integer codes of the barActionType attribute: 0
     * means an image and 1 means text.
     */
    public enum ActionBarType
    {
        IMAGE, // action is an image
        TEXT, // action is a text
    }

    public MyActionBar(Context context)
    {
        super(context);
        mActivity = new WeakReference<Activity>((Activity) context);
        init();
    }

    public MyActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mActivity = new WeakReference<Activity>((Activity) context);
        // init must run first, because the attribute handling below writes to the views it finds.
        init();

        TypedArray ta = mActivity.get().obtainStyledAttributes(attrs, R.styleable.MyActionBar);

        String titleName = ta.getString(R.styleable.MyActionBar_barTitleText);
        Drawable titleImage = ta.getDrawable(R.styleable.MyActionBar_barTitleImage);
        boolean showAction = ta.getBoolean(R.styleable.MyActionBar_barShowAction, false);

        if (titleName != null) {
            tv_title.setText(titleName);
        }

        if (titleImage != null) {
            // setCompoundDrawables draws a drawable only within its bounds, so the bounds are set
            // to the drawable's minimum size first. The run-time setters below use the
            // WithIntrinsicBounds variant instead.
            titleImage.setBounds(0, 0, titleImage.getMinimumWidth(), titleImage.getMinimumHeight());
            tv_title.setCompoundDrawables(titleImage, null, null, null);
        }

        // barActionType defaults to 1, meaning text, when it is absent. Any code other than 0 or 1
        // leaves the action as the layout defines it, still visible.
        if (showAction) {
            int type = ta.getInt(R.styleable.MyActionBar_barActionType, 1);
            if (type == 0) {
                Drawable actionImage = ta.getDrawable(R.styleable.MyActionBar_barActionImage);
                if (actionImage != null) {
                    actionImage.setBounds(0, 0, actionImage.getMinimumWidth(),
                            actionImage.getMinimumHeight());
                    tv_action.setCompoundDrawables(null, null, actionImage, null);
                }
            } else if (type == 1) {
                String actionText = ta.getString(R.styleable.MyActionBar_barActionText);
                if (actionText != null) {
                    tv_action.setText(actionText);
                } else {
                    // When the text attribute is absent, the action label is cleared rather than
                    // keeping any text from the layout.
                    tv_action.setText("");
                }
            }
        } else {
            // A hidden action gets neither an image nor text applied.
            tv_action.setVisibility(View.GONE);
        }

        // The TypedArray must be handed back once reading is done; nothing may read from it after
        // recycle.
        ta.recycle();
    }

    private void init()
    {
        View actionbar = LayoutInflater.from(mActivity.get()).inflate(R.layout.actionbar, this,
                true);
        tv_title = (TextView) actionbar.findViewById(R.id.tv_title);
        tv_action = (TextView) actionbar.findViewById(R.id.tv_action);
        btn_back = (ImageButton) actionbar.findViewById(R.id.btn_back);

        // The back button only closes the hosting Activity and does nothing else.
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.get().finish();
            }
        });
    }

    public void setTitle(int resId, int drawalbeId)
    {
        tv_title.setText(getResources().getString(resId));
        tv_title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawalbeId), null, null, null);
    }

    public void setTitle(int resId)
    {
        tv_title.setText(getResources().getString(resId));
    }

    /**
     * In image mode the text is cleared, so only the drawable shows on the right. In text mode,
     * any drawable set earlier stays, because nothing here resets it.
     */
    public void setAction(ActionBarType type, int resId, View.OnClickListener listener)
    {
        if (type == ActionBarType.TEXT)
        {
            tv_action.setText(getResources().getString(resId));
        }
        else
        {
            tv_action.setText("");
            tv_action.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resId), null);
        }

        tv_action.setOnClickListener(listener);
    }

    /**
     * Same as the three-argument overload, but it leaves the click listener untouched, so it pairs
     * with setActionClickListener.
     */
    public void setAction(ActionBarType type, int resId)
    {
        if (type == ActionBarType.TEXT)
        {
            tv_action.setText(getResources().getString(resId));
        }
        else
        {
            tv_action.setText("");
            tv_action.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resId), null);
        }
    }

    public void setActionClickListener(View.OnClickListener listener)
    {
        tv_action.setOnClickListener(listener);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE. Passing View.VISIBLE
     * undoes the hiding done when barShowAction is false.
     */
    public void setActionVisibility(int visibility)
    {
        tv_action.setVisibility(visibility);
    }
}
