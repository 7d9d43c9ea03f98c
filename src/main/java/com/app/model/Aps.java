/*
 * Bean with a getter and setter per field and nothing else; a given type needs only one of url and
 * id, and the other stays null or 0.
 */
package com.app.model;

/**
 * A pushed notice: type 1 opens the page at url, 3 opens the topic with id.
 */
public class Aps {

	private int type;

	private String alert;

	private String url;

	private long id;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
