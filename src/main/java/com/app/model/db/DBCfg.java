/*
 * Maps one row of the db_cfg table: key is stored in the column cfg_key as the row's id, and value
 * is stored beside it as text.
 */
package com.app.model.db;

import com.app.util.db.annotation.sqlite.Id;
import com.app.util.db.annotation.sqlite.Table;

/**
 * A key/value row of the local store.
 */
@Table(name = "db_cfg")
public class DBCfg {

	@Id(column = "cfg_key")
	private String key;

	private String value;

	public DBCfg() {
	}

	public DBCfg(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
