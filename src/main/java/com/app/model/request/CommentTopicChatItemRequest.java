/*
 * Holds one comment before it is sent. topicId, type and voiceDataLen are fixed at construction.
 * desc, voiceData and imageUrl have setters, so the text and the local paths can be swapped in the
 * same object after construction.
 */
package com.app.model.request;

/**
 * Comments on a topic: type 1 text, 2 voice, 3 picture. voiceData and imageUrl hold local paths until the upload replaces them.
 */
public class CommentTopicChatItemRequest {

	private long topicId;

	private int type;

	private String desc;

	/**
	 * Has no setter, so it keeps the value given at construction while voiceData is replaced.
	 */
	private long voiceDataLen;

	private String voiceData;

	private String imageUrl;

	public CommentTopicChatItemRequest(long topicId, int type, String desc, long voiceDataLen, String voiceData, String imageUrl) {
		this.topicId = topicId;
		this.type = type;
		this.desc = desc;
		this.voiceDataLen = voiceDataLen;
		this.voiceData = voiceData;
		this.imageUrl = imageUrl;
	}

	public long getTopicId() {
		return topicId;
	}

	public int getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}

	public long getVoiceDataLen() {
		return voiceDataLen;
	}

	public String getVoiceData() {
		return voiceData;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setVoiceData(String voiceData) {
		this.voiceData = voiceData;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
