/*
 * Result of a notification check that bundles new-item counts and latest times for topics and for
 * the message box with an Aps object; each stays null until set.
 */
package com.app.model.response;

import com.app.model.Aps;
import com.app.model.MsgBoxNotify;
import com.app.model.TopicNotify;

public class CheckNotifyResponse {

	private TopicNotify topicNotify;
	
	private MsgBoxNotify msgBoxNotify;
	
	private Aps aps;

	public TopicNotify getTopicNotify() {
		return topicNotify;
	}

	public void setTopicNotify(TopicNotify topicNotify) {
		this.topicNotify = topicNotify;
	}

	public MsgBoxNotify getMsgBoxNotify() {
		return msgBoxNotify;
	}

	public void setMsgBoxNotify(MsgBoxNotify msgBoxNotify) {
		this.msgBoxNotify = msgBoxNotify;
	}

	public Aps getAps() {
		return aps;
	}

	public void setAps(Aps aps) {
		this.aps = aps;
	}
}
