/*
 * Names every analytics event id in one place and sends one count per call through onEvent. Each
 * value is its constant's name in lower case, and no two constants share a value, so each count
 * maps back to one constant. The class holds no state.
 */
package com.app.constants;

import com.app.BaseApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Ids of the events counted by the analytics SDK.
 */
public class UmengEvent {

	/**
	 * The analytics side groups counts by this exact text, so changing a value starts a fresh
	 * count rather than continuing the old one.
	 */
	public static final String CHATLIST_ITEM = "chatlist_item";
	public static final String CHATLIST_VIEW = "chatlist_view";
	public static final String CHATVIEW_SEND_IMAGE = "chatview_send_image";
	public static final String CHATVIEW_SEND_TEXT = "chatview_send_text";
	public static final String CHATVIEW_SEND_VOICE = "chatview_send_voice";
	public static final String CHATVIEW_VIEW = "chatview_view";
	public static final String MAINVIEW_NAV_CHANGEADDRESS = "mainview_nav_changeaddress";
	public static final String MAINVIEW_NAV_MINEINFO = "mainview_nav_mineinfo";
	public static final String MAINVIEW_NAV_RELEASETOPIC = "mainview_nav_releasetopic";
	public static final String MINEINFO_CHANGEICON = "mineinfo_changeicon";
	public static final String MINEINFO_CHANGENICK = "mineinfo_changenick";
	public static final String MINEINFO_CHANGESIGN = "mineinfo_changesign";
	public static final String MINEINFO_GRADE = "mineinfo_grade";
	public static final String MINEINFO_LOGOUT = "mineinfo_logout";
	public static final String MINEINFO_REPORT = "mineinfo_report";
	public static final String MINEINFO_VIEW = "mineinfo_view";
	public static final String MINE_VIEW = "mine_view";
	public static final String NEARLIST_NEARNEWS_DETAIL = "nearlist_nearnews_detail";
	public static final String NEARLIST_NEARNEWS_LIST = "nearlist_nearnews_list";
	/**
	 * The _CHAT and _PRAISE ids extend NEARLIST_NEARNEWS_LIST's value with a suffix but are
	 * separate events, so their counts are not added to the plain list id.
	 */
	public static final String NEARLIST_NEARNEWS_LIST_CHAT = "nearlist_nearnews_list_chat";
	public static final String NEARLIST_NEARNEWS_LIST_PRAISE = "nearlist_nearnews_list_praise";
	public static final String NEARLIST_NEARUSER_LIST = "nearlist_nearuser_list";
	public static final String NEARLIST_TOPIC_COMMENT = "nearlist_topic_comment";
	public static final String NEARLIST_TOPIC_DETAIL = "nearlist_topic_detail";
	public static final String NEARLIST_TOPIC_ICONCHAT = "nearlist_topic_iconchat";
	public static final String NEARLIST_TOPIC_PRAISE = "nearlist_topic_praise";
	public static final String NEARLIST_VIEW = "nearlist_view";
	/**
	 * NEARNEWSRVIEW and NEARNEWSVIEW differ by one letter yet are separate event ids, so pick each
	 * by its exact name.
	 */
	public static final String NEARNEWSRVIEW_COMMENT = "nearnewsrview_comment";
	public static final String NEARNEWSRVIEW_DETAIL = "nearnewsrview_detail";
	public static final String NEARNEWSRVIEW_PRAISE = "nearnewsrview_praise";
	public static final String NEARNEWSVIEW_DELETE = "nearnewsview_delete";
	public static final String NEARNEWSVIEW_PRAISE = "nearnewsview_praise";
	public static final String NEARNEWSVIEW_REPORT = "nearnewsview_report";
	public static final String NEARNEWSVIEW_SEND_IMAGE = "nearnewsview_send_image";
	public static final String NEARNEWSVIEW_SEND_TEXT = "nearnewsview_send_text";
	public static final String NEARNEWSVIEW_SEND_VOICE = "nearnewsview_send_voice";
	public static final String NEARNEWSVIEW_SHARE = "nearnewsview_share";
	public static final String NEARNEWSVIEW_VIEW = "nearnewsview_view";
	public static final String NEARUSERDETAILVIEW_CHAT = "nearuserdetailview_chat";
	public static final String NEARUSERDETAILVIEW_NEARNEWS = "nearuserdetailview_nearnews";
	public static final String NEARUSERDETAILVIEW_NEARNEWS_COMMENT = "nearuserdetailview_nearnews_comment";
	public static final String NEARUSERDETAILVIEW_NEARNEWS_PRAISE = "nearuserdetailview_nearnews_praise";
	public static final String NEARUSERDETAILVIEW_REPORT = "nearuserdetailview_report";
	public static final String NEARUSERDETAILVIEW_TOPIC = "nearuserdetailview_topic";
	public static final String NEARUSERDETAILVIEW_TOPIC_COMMENT = "nearuserdetailview_topic_comment";
	public static final String NEARUSERDETAILVIEW_TOPIC_PRAISE = "nearuserdetailview_topic_praise";
	public static final String NEARUSERDETAILVIEW_VIEW = "nearuserdetailview_view";
	public static final String NEARUSERVIEW_DETAIL = "nearuserview_detail";
	public static final String NEARUSERVIEW_VIEW = "nearuserview_view";
	public static final String RELEASETOPIC_ADDIMAGE = "releasetopic_addimage";
	public static final String RELEASETOPIC_CHANGEADDRESS = "releasetopic_changeaddress";
	public static final String RELEASETOPIC_RELEASE = "releasetopic_release";
	public static final String RELEASETOPIC_VIEW = "releasetopic_view";
	/**
	 * TOPICVIEW and NEARNEWSVIEW carry the same set of actions (delete, praise, report, share, and
	 * sending text, image or voice) under separate ids, so the two are counted apart.
	 */
	public static final String TOPICVIEW_DELETE = "topicview_delete";
	public static final String TOPICVIEW_PRAISE = "topicview_praise";
	public static final String TOPICVIEW_REPORT = "topicview_report";
	public static final String TOPICVIEW_SEND_IMAGE = "topicview_send_image";
	public static final String TOPICVIEW_SEND_TEXT = "topicview_send_text";
	public static final String TOPICVIEW_SEND_VOICE = "topicview_send_voice";
	public static final String TOPICVIEW_SHARE = "topicview_share";
	public static final String TOPICVIEW_VIEW = "topicview_view";

	/**
	 * Accepts any text, not only these constants; it uses the application instance as the context,
	 * so it must not run before BaseApplication.onCreate.
	 */
	public static void onEvent(String eventId) {
		// MobclickAgent.onEvent takes a Context and an id and counts one occurrence of that id.
		MobclickAgent.onEvent(BaseApplication.getInstance(), eventId);
	}
}
