/*
 * Request for sending one chat message to the user with the given uid. It holds text, voice data
 * with its play length and an image URL, alongside a last-time string. All seven fields come
 * through the single constructor, and each has a plain getter and setter.
 */
package com.app.model.request;

public class SendMsgRequest {

	// 要对话的用户uid//
	private long uid;
	// 消息类型//
	private int type;
	// 文本消息内容//
	private String content;
	// 语音数据播放长度//
	private long voiceDataLen;
	// 语音数据//
	private String voiceData;
	// 图片地址//
	private String imageUrl;

	private String lastTime;

	/**
	 * Parameters arrive as lastTime, uid, type, content, voiceDataLen, voiceData, imageUrl.
	 * Several String parameters and two long parameters share types, so swapped arguments still
	 * compile.
	 */
	public SendMsgRequest(String lastTime, long uid, int type, String content,
			long voiceDataLen, String voiceData, String imageUrl) {
		this.lastTime = lastTime;
		this.uid = uid;
		this.type = type;
		this.content = content;
		this.voiceDataLen = voiceDataLen;
		this.voiceData = voiceData;
		this.imageUrl = imageUrl;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getVoiceDataLen() {
		return voiceDataLen;
	}

	public void setVoiceDataLen(long voiceDataLen) {
		this.voiceDataLen = voiceDataLen;
	}

	public String getVoiceData() {
		return voiceData;
	}

	public void setVoiceData(String voiceData) {
		this.voiceData = voiceData;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	
}
