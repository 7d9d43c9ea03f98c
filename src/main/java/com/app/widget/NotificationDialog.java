/*
 * Fills a dialog from a DialogModel in the constructor: a title, an HTML message and up to two
 * buttons taken from the model's button texts. Each button calls the listener with its index. No
 * button dismisses the dialog, so the listener decides that. A cancel is passed on as well.
 */
package com.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;
import com.app.model.DialogModel;

import java.util.List;

/**
 * A dialog with a title, a message (HTML) and a button for each text of the model; a tap reports
 * the button's index, back reports a cancel.
 */
public class NotificationDialog extends Dialog {

	public interface IOnClikDialogButtonListener {
		void onCancel(NotificationDialog dialog);

		void OnClick(NotificationDialog dialog, DialogModel model, View button, int position);
	}

	public NotificationDialog(Context context, final DialogModel model, final IOnClikDialogButtonListener listener) {
		super(context, R.style.YouYuanTheme_Dialog);
		setContentView(R.layout.notification_dialog_layout);
		((TextView) findViewById(R.id.dialog_title)).setText(model.getNotifTitle());
		String message = model.getNotifMessage();
		((TextView) findViewById(R.id.dialog_message)).setText(message == null ? "" : Html.fromHtml(message));
		List<String> texts = model.getListButtonText();
		// There are only two button slots, so any texts past the second are ignored.
		int[] buttons = { R.id.dialog_button_1, R.id.dialog_button_2 };
		for (int i = 0; i < buttons.length; i++) {
			Button button = (Button) findViewById(buttons[i]);
			// Slots with no text leave the layout: a single text leaves only the first button.
			if (texts == null || i >= texts.size()) {
				button.setVisibility(View.GONE);
				continue;
			}
			// Copied into a final local so that each listener reports its own index.
			final int position = i;
			button.setText(texts.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.OnClick(NotificationDialog.this, model, v, position);
					}
				}
			});
		}
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onCancel(NotificationDialog.this);
				}
			}
		});
	}
}
