/*
 * Bean for a picture picked on the device, holding its two paths and a decoded Bitmap. It does not
 * implement Serializable, so unlike Image it cannot be passed as a Serializable extra.
 */
package com.app.model;

import android.graphics.Bitmap;

/**
 * A picture chosen on the device, with its decoded preview.
 */
public class LocalImage {

	private String thumbnailUrl;

	private String imageUrl;

	private Bitmap bitmap;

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

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
