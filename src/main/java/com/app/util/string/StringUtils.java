/*
 * Text helpers: an empty check, and colouring the "@name" that opens a reply.
 */
package com.app.util.string;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Text helpers.
 */
public class StringUtils {

	private static final int AT_NAME_COLOR = Color.rgb(0x3b, 0x7b, 0xd4);

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * A comment's text with the name it answers ("@name " at its start) set off in a colour. With
	 * name null the leading "@..." up to the first space is taken; with color null a blue.
	 */
	public static CharSequence setFormatCommentText(String text, String name, Integer color) {
		if (isEmpty(text)) {
			return "";
		}
		SpannableString formatted = new SpannableString(text);
		int end = 0;
		// For "@Tom hi" with name "Tom", end is 4, so "@Tom" is coloured.
		if (name != null && text.startsWith("@" + name)) {
			end = name.length() + 1;
		} else if (name == null && text.startsWith("@") && text.indexOf(' ') > 1) {
			end = text.indexOf(' ');
		}
		if (end > 0) {
			// Exclusive on both ends, so text inserted at the span's edges is not coloured.
			formatted.setSpan(new ForegroundColorSpan(color != null ? color : AT_NAME_COLOR), 0, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return formatted;
	}
}
