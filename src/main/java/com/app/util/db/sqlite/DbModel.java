/*
 * Holds one query row as column-to-value pairs, filled by set and read back as an int by getInt.
 */
package com.app.util.db.sqlite;

import java.util.HashMap;

/**
 * One result row of a query, by column name.
 */
public class DbModel {

	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void set(String column, Object value) {
		values.put(column, value);
	}

	public int getInt(String column) {
		Object value = values.get(column);
		// A missing column comes back as the text "null", so parseInt throws
		// NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}
}
