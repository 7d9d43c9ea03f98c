/*
 * Serializable bean for one comment's content; which fields matter depends on type, and the rest
 * stay null or 0.
 */
package com.app.model;

import java.io.Serializable;

/**
 * The content of a comment: type 1 text, 2 voice (voiceData URL, voiceDataLen seconds), 3 picture.
 */
public class TopicChatDetailItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;

	private String desc;

	private long date;

	/**
	 * Read for type 3 only; null until set.
	 */
	private Image image;

	/**
	 * A URL read together with voiceDataLen for type 2; both stay null and 0 for other types
	 * unless set.
	 */
	private String voiceData;

	private long voiceDataLen;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(String voiceData) {
		this.voiceData = voiceData;
	}

	public long getVoiceDataLen() {
		return voiceDataLen;
	}

	public void setVoiceDataLen(long voiceDataLen) {
		this.voiceDataLen = voiceDataLen;
	}

}
