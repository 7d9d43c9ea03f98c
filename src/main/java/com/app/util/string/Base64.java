/*
 * Decodes Base64 text with Android's DEFAULT flags; bad input throws IllegalArgumentException.
 */
package com.app.util.string;

/**
 * Base64 text of the server's answers (standard alphabet).
 */
public class Base64 {

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
