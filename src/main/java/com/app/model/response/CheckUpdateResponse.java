/*
 * Holds the update answer. Only getUpdateInfo does any work: on each call it turns the stored
 * Base64 text into a UTF-8 string.
 */
package com.app.model.response;

import com.app.util.string.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Result of asking for a newer version: updateModel above 0 means one exists at updateUrl, and
 * updateInfo tells what it brings (Base64 text, as in RegisterDeviceResponse).
 */
public class CheckUpdateResponse {

	private String updateUrl;

	/**
	 * Defaults to 0, so an answer that was never filled reads as no update.
	 */
	private int updateModel;

	private String updateInfo;

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public int getUpdateModel() {
		return updateModel;
	}

	public void setUpdateModel(int updateModel) {
		this.updateModel = updateModel;
	}

	/**
	 * The decoded text; null or empty text is returned as stored.
	 */
	public String getUpdateInfo() {
		if (updateInfo == null || updateInfo.length() == 0) {
			return updateInfo;
		}
		// Decodes on every call rather than once, so the field always keeps the encoded text that
		// setUpdateInfo stored.
		return new String(Base64.decode(updateInfo), StandardCharsets.UTF_8);
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}
}
