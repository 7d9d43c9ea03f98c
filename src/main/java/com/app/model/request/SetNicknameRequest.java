/*
 * Carries only the new nickname, a string fixed at construction.
 */
package com.app.model.request;

/**
 * Sets the caller's nickname.
 */
public class SetNicknameRequest {

	private String nickName;

	public SetNicknameRequest(String nickName) {
		this.nickName = nickName;
	}

	public String getNickName() {
		return nickName;
	}

}
