/*
 * String tags naming the screens a flow can start from; each value is the camel-case form of its
 * key.
 */
package com.app.constants;

public class FromConstants {

	public final static String KEY_WEBVIEW = "webview";            //更多(相当于h5壳子)
	public final static String KEY_TOPICCOMMENT = "topicComment";  //评论列表
	public final static String KEY_PRIVATEMSG = "privateMsg";      //私信
	public final static String KEY_TOPIC_DETAIL = "topicDetail";      //晒异性排行帖子
}
