/*
 * Cycles a TextView through an array of strings every 500 ms as a typing-style effect, then
 * restores its original text. startAnimation disables the view and schedules a Timer task that
 * posts each text change to the view's UI thread. stopAnimation re-enables the view, puts back the
 * default text and cancels the timer. The view is held weakly, and the timer task cancels itself
 * once the view is gone.
 */
package com.fenvoro.android.utils;

import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TypeTextAnimation
{
    private WeakReference<TextView> mTextView;
    private String mDefaultText;
    private String[] mAnimStrs;
    private Timer mTimer;
    /**
     * Index into mAnimStrs of the next string to show. It is read and changed only inside the
     * Runnable posted to the view, so always on the UI thread. stopAnimation does not reset it, so
     * a restart continues from where the last run stopped.
     */
    private int index;

    public TypeTextAnimation(TextView tv, String originalStr, String[] animStrs)
    {
        mTextView = new WeakReference<TextView>(tv);
        mDefaultText = originalStr;
        mAnimStrs = animStrs;

        mTimer = new Timer();
        index = 0;
    }


    public void startAnimation()
    {
        if (mTextView.get() != null)
        {
            mTextView.get().setEnabled(false);
            // With an empty array the view stays disabled, but no timer runs.
            if (mAnimStrs.length != 0) {
            final int len = mAnimStrs.length;
            // stopAnimation drops the timer, so a restart needs a new one.
            if (mTimer == null)
                mTimer = new Timer();
            // The first tick runs at once and the next ones every 500 ms. The Timer thread must
            // not touch the view itself, which is why each change goes through tv.post.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        final TextView tv = mTextView.get();
                        // The view is gone: nothing is left to animate.
                        if (tv == null) {
                            cancel();
                            return;
                        }
                        tv.post(new Runnable() {

                            @Override
                            public void run() {

                                // Wraps around, so with three strings the view shows indexes 0, 1,
                                // 2, 0, 1 and so on.
                                if (index == len) {
                                    index = 0;
                                }

                                tv.setText(mAnimStrs[index]);
                                index++;
                            }
                        });


                    }
                    }, 0, 500);
            }
        }
    }


    /**
     * Must be called while the TextView still exists, since its reference is dereferenced here
     * without a check.
     */
    public void stopAnimation()
    {
        mTextView.get().setEnabled(true);
        mTextView.get().setText(mDefaultText);
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
