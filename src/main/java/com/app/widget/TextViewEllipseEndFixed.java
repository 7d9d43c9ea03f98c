/*
 * Keeps the caller's whole text in fullText and shows it cut to maxLines lines with a trailing
 * ellipsis, showing the full-text view only while a cut is in effect. setText records the whole
 * text unless the flag fitting is set, so the shortened copy that fit writes never replaces it.
 * After each layout, fit runs from a posted message, measures the whole text with a StaticLayout
 * at the content width, and writes the cut text only when it differs from what is shown.
 * setMaxLines sets the whole text again so that the next layout cuts it at the new limit.
 */
package com.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text of at most maxLines lines that ends with "…" where it is cut; the "full text" view beside
 * it shows only then. It keeps the whole text, so a larger maxLines shows more of it again.
 */
public class TextViewEllipseEndFixed extends TextView {

	private static final String ELLIPSIS = "…";

	private CharSequence fullText = "";

	private int maxLines = Integer.MAX_VALUE;

	private TextView fullTextView;

	/**
	 * True only while fit writes the shortened text, which tells setText to leave fullText alone.
	 */
	private boolean fitting;

	public TextViewEllipseEndFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!fitting) {
			fullText = text == null ? "" : text;
		}
		super.setText(text, type);
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		super.setMaxLines(maxLines);
		setText(fullText);
	}

	public void setFullTextView(TextView view) {
		fullTextView = view;
		fit();
	}

	/**
	 * Empties the text, for a row that is used again.
	 */
	public void clearText() {
		setText("");
		if (fullTextView != null) {
			fullTextView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Posted rather than run here, so fit runs after this layout pass, when getWidth holds the
		// final width.
		post(new Runnable() {
			@Override
			public void run() {
				fit();
			}
		});
	}

	/** Cuts the text to maxLines lines with "…", and shows the full-text view when it cut. */
	private void fit() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return;
		}
		StaticLayout layout = new StaticLayout(fullText, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		boolean cut = layout.getLineCount() > maxLines;
		CharSequence shown = fullText;
		if (cut) {
			// With maxLines 2 and a second line ending at index 40, characters 0 to 38 are kept
			// and the one-character ellipsis is added, so the result still ends within two lines.
			// Math.max keeps end at 0 when the cut line is empty.
			int end = Math.max(0, layout.getLineEnd(maxLines - 1) - ELLIPSIS.length());
			shown = fullText.subSequence(0, end) + ELLIPSIS;
		}
		// Writing only on a change stops setText, layout and the posted fit from following one
		// another endlessly.
		if (!shown.toString().contentEquals(getText())) {
			fitting = true;
			super.setText(shown, BufferType.NORMAL);
			fitting = false;
		}
		if (fullTextView != null) {
			fullTextView.setVisibility(cut ? View.VISIBLE : View.GONE);
		}
	}
}
