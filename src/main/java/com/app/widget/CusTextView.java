/*
 * Adds a long-press popup with copy and report actions to a TextView. The constructor installs the
 * long-click listener, and each press inflates a fresh popup below the text. Its copy button puts
 * the current text on the clipboard. Its report button dismisses the popup and passes this view to
 * the report listener, if one is set.
 */
package com.app.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.R;

/**
 * A text that offers, on a long press, to copy itself to the clipboard or to report it; a report
 * hands this view to the listener.
 */
public class CusTextView extends TextView {

	private IOnClickReport onClickReport;

	public interface IOnClickReport {
		void onReport(View view);
	}

	public CusTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPopup();
				// Returning true consumes the long press, so no further click handling follows.
				return true;
			}
		});
	}

	public void setOnClickReportListener(IOnClickReport listener) {
		onClickReport = listener;
	}

	private void showPopup() {
		View content = LayoutInflater.from(getContext()).inflate(R.layout.copy_popup_layout, null);
		final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		content.findViewById(R.id.btn_copy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// Reads getText() at the moment of the tap, so the copy holds the text as it is
				// then, not as it was when the popup opened.
				clipboard.setPrimaryClip(ClipData.newPlainText("text", getText()));
				popup.dismiss();
			}
		});
		content.findViewById(R.id.btn_report).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before calling out, so the listener never sees the popup still open.
				popup.dismiss();
				if (onClickReport != null) {
					onClickReport.onReport(CusTextView.this);
				}
			}
		});
		popup.showAsDropDown(this);
	}
}
