/*
 * Serializable bean for a news item's title, source and two URLs; it must stay Serializable
 * because Topic, itself Serializable, holds it as a field. Every field starts null until set.
 */
package com.app.model;

import java.io.Serializable;

/**
 * The news part of a topic of category 2: its title, source and page URLs.
 */
public class ExtNews implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;

	private String source;

	private String url;

	private String innerUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInnerUrl() {
		return innerUrl;
	}

	public void setInnerUrl(String innerUrl) {
		this.innerUrl = innerUrl;
	}

}
