/*
 * Serializable bean for a user, nested in Topic, TopicChatItem and MsgBox and held as
 * BaseApplication's current user; every field starts null or 0 until set.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A user as the server sends it. distance is display text, "0" when unknown; lastActive is epoch ms.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String phone;

	private String name;

	private String nickName;

	/**
	 * An Image, so an avatar carries both a thumbnail URL and a full-size URL.
	 */
	private Image icon;

	private String sign;

	/**
	 * An int code whose values are not defined in this class.
	 */
	private int gender;

	private String distance;

	/**
	 * 0 until set, which as epoch ms reads as the start of the epoch.
	 */
	private long lastActive;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public long getLastActive() {
		return lastActive;
	}

	public void setLastActive(long lastActive) {
		this.lastActive = lastActive;
	}

}
