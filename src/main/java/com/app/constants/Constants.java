/*
 * Shared integer and string codes: server result codes, dialog and screen type ids, nearby-list
 * modes, greeting and praise states, metadata key names and broadcast actions. Values are compared
 * by equality, so changing one breaks every place that sends or checks it.
 */
package com.app.constants;

public class Constants {
	/**
	 * Two different values, 200 and 0, both carry the OK name, so a success check written against
	 * only one of them rejects the other.
	 */
	public static final int ERROR_CODE_OK_200 = 200;
	public static final int ERROR_CODE_OK_0 = 0;
	public static final int ERROR_CODE_RESET_LOGIN = 201;
	
	/**
	 * The dialog and flag type ids below use 1 through 11 with no value repeated; a new type needs
	 * an unused number, or two dialogs become indistinguishable.
	 */
	public static final int CUSTOMER_SERVICE_DIALOG_TYPE = 3;
	
	public static final int PROVINCE_CHANGE_DIALOG_TYPE = 1;
	public static final int PULL_BLACK_DIALOG_TYPE = 2;
	public static final int SAY_HELLO_DIALOG_TYPE = 5;
	public static final int UPLOAD_IMAGE_TYPE = 4;
	public static final int EXIT_DIALOG_TYPE = 6;
	public static final int FLAG_QUCIK_REPLY = 7;
	public static final int FLAG_OVER_LOOK_TYPE = 8;
	public static final int FLAG_RECORD_SELECT_TYPE = 9;
	public static final int FLAG_WOMAN_PERSONAL_LETTER = 10;
	public static final int FLAG_IDENTITY_AUTH = 11;
	
	/**
	 * Message kinds use their own 1 to 3 range, which overlaps the dialog type ids, so the two
	 * sets must not be mixed in one field.
	 */
	public static final int MSG_REPLY = 1;
	public static final int MSG_ACCORD = 2;
	public static final int MSG_REPLY_COMMENT = 3;
	
	/**
	 * The key literal is "entrance_1", and its value is expected to be 1 or 2.
	 */
	public static final String KEY_RECEIVE_LETTER_ENTRANCE = "entrance_1";
	public static final int VALUE_RECEIVE_LETTER_ENTRANCE_1 = 1;
	public static final int VALUE_RECEIVE_LETTER_ENTRANCE_2 = 2;
	
	public static final String FLAG_EMPTY_IMAGE = "empty";
	
	/**
	 * Both literals are plain words, so "type" is the same key as KeyConstants.KEY_TYPE.
	 */
	public static final String FLAG_COMMOM_DIALOG_TYPE = "type";
	public static final String FLAG_COMMOM_DIALOG_OBJS = "objs";
	
	public static final int NEARBY_TYPE_DEFAULT = 0;
	public static final int NEARBY_TYPE_PERSON = 1;
	public static final int NEARBY_TYPE_LMSG = 2;
	
	public static final int NEARBY_SAY_HELLONO = 0;//未打招呼
	public static final int NEARBY_SAY_HELLOED = 1;//已打招呼
	
	public static final int LMSG_PRAISE_ED = 1;//已经赞过
	public static final int LMSG_PRAISE_NO = 0;//未赞过
	
	/**
	 * Card dialog kinds are ints, but the card states are strings "1" and "0", so they must be
	 * compared as strings, not parsed to numbers.
	 */
	public static final int LMSG_CARD_DIALOG = 1;
	public static final int LMSG_CARD_FINISH_DIALOG = 2;
	public static final String LMSG_CARD_ONE = "1";//谁看过你，从不翻牌
	public static final String LMSG_CARD_NO = "0";//无
	
	/**
	 * META_API_HOST and META_LOG_FLAG are read by ConfigConstants at class load to pick the API
	 * host and the log switch.
	 */
	public static final String META_VER_TYPE = "ver_type";
	public static final String META_RELEASE = "release";
	public static final String META_API_HOST = "api_host";
	public static final String META_LOG_FLAG = "logFlag";
	
	/**
	 * Broadcast action strings must match exactly between sender and receiver; the last two use a
	 * different prefix from the rest, so a filter on a common prefix would miss them.
	 */
	public static final String RECEIVER_RESET_LOGIN = "com.yy.RESET_LOGIN";
	public static final String RECEIVER_UPDATE_SESSION_ID = "com.yy.UPDATE_SESSION_ID";
	public static final String RECEIVER_AUTH_FAILED = "com.yy.AUTH_FAILED";
	public static final String RECEIVER_SHOW_SAYHELLO_ERROR = "com.yy.SHOW_SAYHELLO_ERROR";
	public static final String RECEIVER_PUSH_PRIVATE_MSG = "com.yy.PUSH_PRIVATE_MSG";
	public static final String RECEIVER_LOOP_NOTIFICATION = "com.yy.LOOP_NOTIFICATION";
	public static final String RECEIVER_CLOSE_ACTIVITY_ACTION = "com.youyuan.CLOSE_ACTIVITY";
	public static final String RECEIVER_CLOSE_HOME_ACTIVITY_ACTION = "com.youyuan.CLOSE_HOME_ACTIVITY";
	
	public static final String FLAG_WOMAN_VOICE_DIALOG_TYPE = "dialogType";//强制留言0，选填1

}
