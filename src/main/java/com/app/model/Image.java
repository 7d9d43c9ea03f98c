/*
 * Serializable bean with two URL strings; it sits inside Topic, User and TopicChatDetailItem,
 * which are all Serializable, so it must stay Serializable too. Both fields start null.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A picture: the thumbnail URL and the full-size URL (or a local path before upload).
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 1L;

	private String thumbnailUrl;

	private String imageUrl;

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
