/*
 * Shows a progress dialog whose layout and message are set in the constructor. An outside touch
 * does not cancel it, while a cancel from back is passed to an optional listener that can be set
 * later.
 */
package com.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.app.R;

/**
 * A dialog with a spinner and a message while work goes on. Back cancels it and tells the
 * IOnBackCancelListener.
 */
public class LoadingDialog extends Dialog {

	private final TextView message;

	private IOnBackCancelListener onBackCancelListener;

	public interface IOnBackCancelListener {
		void onBackCancel(DialogInterface dialog);
	}

	public LoadingDialog(Context context, String msg) {
		super(context, R.style.YouYuanTheme_Dialog);
		setContentView(R.layout.loading_dialog_layout);
		message = (TextView) findViewById(R.id.loading_message);
		setMessage(msg);
		setCanceledOnTouchOutside(false);
		// The listener is read when the cancel happens, so it can be set or replaced after
		// construction.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onBackCancelListener != null) {
					onBackCancelListener.onBackCancel(dialog);
				}
			}
		});
	}

	public void setMessage(String msg) {
		message.setText(msg);
	}

	public void setOnBackCancelListener(IOnBackCancelListener listener) {
		onBackCancelListener = listener;
	}
}
