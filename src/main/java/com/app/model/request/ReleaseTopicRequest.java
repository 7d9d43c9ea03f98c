/*
 * Holds a topic before it is sent: its type, text, voice clip length and path, picture list and
 * place. Only imageUrls has a setter, so the whole list of local paths is replaced at once after
 * the upload, while the rest stay as built.
 */
package com.app.model.request;

import com.app.model.NewAddress;
import java.util.ArrayList;

/**
 * Releases a topic. imageUrls holds local paths until the upload replaces them; a null address means the caller's last position.
 */
public class ReleaseTopicRequest {

	private int type;

	private String desc;

	private long voiceDataLen;

	private String voiceData;

	/**
	 * The constructor and setter store the list object as given, not a copy, so later changes the
	 * caller makes to that list show here.
	 */
	private ArrayList<String> imageUrls;

	private NewAddress address;

	public ReleaseTopicRequest(int type, String desc, long voiceDataLen, String voiceData, ArrayList<String> imageUrls, NewAddress address) {
		this.type = type;
		this.desc = desc;
		this.voiceDataLen = voiceDataLen;
		this.voiceData = voiceData;
		this.imageUrls = imageUrls;
		this.address = address;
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

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public NewAddress getAddress() {
		return address;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

}
