/*
 * Dialogs come only from create, since the constructor is private. create removes the title, sets
 * the layout and message, and applies the cancel settings before returning, so the caller only has
 * to show the dialog.
 */
package com.fenvoro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.jalravik.android.R;

/**
 * A dialog without title that shows a progress indicator and a message.
 */
public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog create(Context context, String message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// requestWindowFeature must be called before setContentView, or the dialog throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_progress);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
		dialog.setCancelable(cancelable);
		// A null listener means cancelling just dismisses the dialog.
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
