/*
 * Settings returned when a device registers: the registered user, the update URL, mode and info,
 * polling intervals in seconds and topic-list prompt texts. Every getter returns its field
 * unchanged except the one for updateInfo, which is stored Base64-encoded and decoded to UTF-8
 * text on each read.
 */
package com.app.model.response;

import android.text.TextUtils;

import com.app.model.User;
import com.app.util.LogUtils;
import com.app.util.string.Base64;

import java.io.Serializable;

public class RegisterDeviceResponse implements Serializable{

	private static final long serialVersionUID = -8310625134369377683L;
	
	private String updateUrl;//应用新版本地址
	
	private int updateModel;//升级模式
	
	private String updateInfo; //升级信息，Base64编码
	
	private User user;//注册用户信息
	
	/**
	 * Interval fields are stored as received; zero or negative values are not rejected here.
	 */
	private int msgListSecondInterval;//消息列表轮询秒
	
	private int msgBoxListSecondInterval;//信息盒子列表轮询秒
	
	private String topicListTip; //话题列表tip信息
	
	private String topicListOnPull; //话题列表下拉信息提示语
	
	private String topicListOnRefresh; //话题列表刷新信息提示语
	
	private int pushLoopInterval;  //后台服务轮询状态接口秒 
	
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
	 * Decodes afresh on every call without caching; setUpdateInfo stores the encoded form
	 * untouched.
	 */
	public String getUpdateInfo() {
            try {
                // A null or empty value skips decoding and reaches the final return unchanged, so
                // an unset field reads as null.
                if (!TextUtils.isEmpty(updateInfo)) {
                    byte[] datas = Base64.decode(updateInfo);
                    return new String(datas, "UTF-8");
                }
            } catch (Exception e) {
                // Any decode or conversion failure is swallowed, with the stack trace printed only
                // when LogUtils.DEBUG is on, and the encoded text falls through to be returned.
                if (LogUtils.DEBUG) {
                    e.printStackTrace();
                }
            }
            return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getMsgListSecondInterval() {
		return msgListSecondInterval;
	}

	public void setMsgListSecondInterval(int msgListSecondInterval) {
		this.msgListSecondInterval = msgListSecondInterval;
	}

	public int getMsgBoxListSecondInterval() {
		return msgBoxListSecondInterval;
	}

	public void setMsgBoxListSecondInterval(int msgBoxListSecondInterval) {
		this.msgBoxListSecondInterval = msgBoxListSecondInterval;
	}

	public String getTopicListTip() {
		return topicListTip;
	}

	public void setTopicListTip(String topicListTip) {
		this.topicListTip = topicListTip;
	}

	public String getTopicListOnPull() {
		return topicListOnPull;
	}

	public void setTopicListOnPull(String topicListOnPull) {
		this.topicListOnPull = topicListOnPull;
	}

	public String getTopicListOnRefresh() {
		return topicListOnRefresh;
	}

	public void setTopicListOnRefresh(String topicListOnRefresh) {
		this.topicListOnRefresh = topicListOnRefresh;
	}

	public int getPushLoopInterval() {
		return pushLoopInterval;
	}

	public void setPushLoopInterval(int pushLoopInterval) {
		this.pushLoopInterval = pushLoopInterval;
	}

}
