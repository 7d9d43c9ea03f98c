/*
 * Holds the integer state and the new Image object. Both stay at their defaults, 0 and null, until
 * their setters run.
 */
package com.app.model.response;

import com.app.model.Image;

/**
 * Result of setting the avatar, with the new picture.
 */
public class SetImageResponse {

	private int state;

	private Image image;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

}
