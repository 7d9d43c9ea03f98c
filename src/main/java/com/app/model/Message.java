/*
 * Chat message entity mapped to the db_message table and keyed by the msg_id column. It holds
 * text, voice and image data, the sender as a User object alongside string fields for the user and
 * image JSON, and a send state taken from the three SEND_ constants. Equality and hashing both
 * follow the id, so once an id is assigned, copies of the same message collapse to one entry in
 * sets and maps.
 */
package com.app.model;

import com.app.util.db.annotation.sqlite.Id;
import com.app.util.db.annotation.sqlite.Table;

import java.io.Serializable;

@Table(name = "db_message")
public class Message implements Serializable,Cloneable {


    /**
     * Values stored in sendType; a new instance starts at SEND_SUCCESS unless set otherwise.
     */
    public static final int SEND_LAODING = 1;
    public static final int SEND_SUCCESS = 2;
    public static final int SEND_FAILURE = 3;
    private static final long serialVersionUID = 4877965797760059869L;
    /**
     * Primary key read from the msg_id column; it also drives equals and hashCode, so changing it
     * after the message sits in a hash set or map strands the entry.
     */
    @Id(column = "msg_id")
    private String id;
    private long uid;
    private int type;// 消息类型
    private String content;
    private long voiceDataLen; // 语音消息长度
    private String voiceData; // 语音消息数据
    private Image image; // 图片数据
    private String date;//消息时间
    private boolean isAudioUnread = false;
    private String previousTime;//前一条的时间
    private int sendType = SEND_SUCCESS;//发送状态，1正在发送，2发送成功（默认），3发送失败
    private int folder;//客户端信息展示分组
    
    private String userJson;
    private User user;
    private String imageJson = null; //image json String

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isAudioUnread() {
        return isAudioUnread;
    }

    public void setAudioUnread(boolean isAudioUnread) {
        this.isAudioUnread = isAudioUnread;
    }

    public boolean isLocationText() {
        return isLocationText;
    }

    public void setLocationText(boolean isLocationText) {
        this.isLocationText = isLocationText;
    }

    private boolean isLocationText = false;

    public String getPreviousTime() {
        return previousTime;
    }

    public void setPreviousTime(String previousTime) {
        this.previousTime = previousTime;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Two messages are equal when their ids match. A message with no id yet, or any other object,
     * falls back to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        // Value comparison needs only this message's id to be non-null; if the other message's id
        // is null, id.equals returns false.
        if (o instanceof Message && id != null) {
            Message u = (Message) o;

            return id.equals(u.getId());
        }
        return super.equals(o);
    }

    @Override
    public Message clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same Image and User references as the original rather
        // than copies of those objects.
        return (Message) super.clone();
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with equal non-null ids hash alike, while an id-less message
        // uses its identity hash.
        return id != null ? id.hashCode() : super.hashCode();
    }

    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

	public String getImageJson() {
		return imageJson;
	}

	public void setImageJson(String imageJson) {
		this.imageJson = imageJson;
	}

	public String getUserJson() {
		return userJson;
	}

	public void setUserJson(String userJson) {
		this.userJson = userJson;
	}
}
