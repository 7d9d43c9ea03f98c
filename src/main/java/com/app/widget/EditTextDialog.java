/*
 * Builds a text-input dialog fragment from the values that newInstance stores in its fields. The
 * view shows the title and fills the field with the starting text, and a watcher keeps a character
 * counter in step. OK and close each call the listener and then dismiss. A cancel, such as back,
 * goes to onBackCancel instead.
 */
package com.app.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.R;

/**
 * A dialog that asks for a line of text, with a title and a counter of the characters typed. OK
 * hands the text on and closes it; close and back cancel.
 */
public class EditTextDialog extends DialogFragment {

	private String title;

	private String text;

	private IBtnOnClickListener listener;

	public interface IBtnOnClickListener {
		void onOk(View view, String content);

		void onCancel(View view);

		void onBackCancel(DialogInterface dialog);
	}

	public static EditTextDialog newInstance(String title, String text, boolean cancelable, IBtnOnClickListener listener) {
		EditTextDialog dialog = new EditTextDialog();
		dialog.title = title;
		dialog.text = text;
		dialog.listener = listener;
		// With cancelable false, back and outside taps do nothing, so onBackCancel is never
		// called.
		dialog.setCancelable(cancelable);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.YouYuanTheme_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edittext_dialog_layout, container, false);
		((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		final EditText editText = (EditText) view.findViewById(R.id.contact_text);
		final TextView length = (TextView) view.findViewById(R.id.text_length);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				length.setText(String.valueOf(s.length()));
			}
		});
		// Set after the watcher is added, so the counter already shows the starting text's length,
		// for example 5 for "hello".
		editText.setText(text);
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Passes the text as typed, untrimmed; an empty field gives an empty string.
					listener.onOk(v, editText.getText().toString());
				}
				dismiss();
			}
		});
		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel(v);
				}
				// dismiss() does not count as a cancel, so onBackCancel does not follow onCancel
				// here.
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs only for a real cancel, such as back, and never after the OK or close buttons.
		super.onCancel(dialog);
		if (listener != null) {
			listener.onBackCancel(dialog);
		}
	}
}
