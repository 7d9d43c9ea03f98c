/*
 * Carries only imageUrl. It is the one field with a setter, so the same object is sent after its
 * path is replaced.
 */
package com.app.model.request;

/**
 * Sets the caller's avatar; imageUrl is the local path until the upload replaces it.
 */
public class SetImageRequest {

	private String imageUrl;

	public SetImageRequest(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
