/*
 * String keys shared by screens and server exchanges: the source tag, response field names,
 * navigation URL and type, device metrics, session and location values, and parameters for
 * reports, images, messages and selection. Each value is a literal that has to match exactly
 * wherever it is read or written; renaming a value breaks that pairing even if the constant name
 * stays the same.
 */
package com.app.constants;

/**
 * Description: (常量)
 */
public class KeyConstants {

    /**
     * 来源
     */
	public static final String KEY_FROM = "from";

    /**
     * 返回码 errcode
     */
    public static final String KEY_ERRCODE = "errcode";
    /**
     * Response field names, kept beside KEY_ERRCODE; each one is looked up by its literal, so case
     * matters.
     */
    public static final String KEY_ERRMSG = "errmsg";
    public static final String KEY_RET = "ret";
    public static final String KEY_DATA = "data";
    
    /**
     * 通用跳转URL地址
     * 1、引导页type==0 打开URL,返回登录
     * 2、从启动页Main或Home跳转
     */
    public static final String KEY_URL = "url";
    /**
     * The literal "type" is also Constants.FLAG_COMMOM_DIALOG_TYPE, so both names address the same
     * entry in any map or bundle.
     */
    public static final String KEY_TYPE = "type";
    
    public static final String KEY_LISTIMAGE = "listImage";//通用参数，引导页图片地址
    public static final String KEY_LISTBUTTONTEXT = "listButtonText";//通用参数，引导页按钮语,逗号分格
    
    /**
     * 专题id
     */
    public static final String KEY_TOPIC_ID = "topicId";
    
    /**
     * 专题
     */
    public static final String KEY_TOPIC = "topic";
    
    /**
     * 打招呼的解释
     */
    public static final String KEY_DIALOGMSG = "dialogMsg";
    
    
    /**
     * 设备信息
     */
    public static final String KEY_SCREENWIDTH = "screenWidth";
    /**
     * Screen metrics are stored under separate keys: width, height, density dpi and the density
     * factor.
     */
    public static final String KEY_SCREENHEIGHT = "screenHeight";
    public static final String KEY_DENSITYDPI = "densityDpi";
    public static final String KEY_DENSITY = "density";

    /**
     * 键值
     */
    public static final String KEY_SESSIONID = "sessionId";
    public static final String KEY_USER = "user";
    public static final String KEY_CURRENTPHOTOPATH = "currentPhotoPath";
    public static final String KEY_TITLE = "title";
    public static final String KEY_LNG = "lng";
    public static final String KEY_LAT = "lat";
    public static final String KEY_CITY = "city";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_REGISTERDEVICE = "registerDevice";
    public static final String KEY_NOTIFMESSAGE = "notifMessage";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_LEFTBTNIMAGE = "leftBtnImage";
    public static final String KEY_RIGHTBTNNAME = "rightBtnName";
    public static final String KEY_RIGHTBTNIMAGE = "rightBtnImage";
    public static final String KEY_LEFTBTNNAME = "leftBtnName";
	public static final String KEY_LASTREFRESHMSGTIME = "lastRefreshMsgTime";//私信刷新时间
	public static final String KEY_PLATFORMINFO = "platformInfo";//相当于baseInfo 和 registerDevice的结合体
	public static final String KEY_BASEINFO = "baseInfo";
	public static final String KEY_CITYNAME = "cityName";
	public static final String KEY_TAB = "tab";
	/**
	 * KEY_TAB_INIT is a value for the KEY_TAB key rather than a key of its own.
	 */
	public static final String KEY_TAB_INIT = "init";
	
	public static final String KEY_REPORT_TYPE = "reportType";
	public static final String KEY_REPORT_USER_ID = "reportUserId";
	public static final String KEY_REPORT_NAME = "reportName";
	public static final String KEY_REPORT_ID = "reportId";
	
	public static final String KEY_CURRENTADDRESS = "currentAddress";
	
	public static final String KEY_ISCROP = "isCrop";
	
	/**
	 * KEY_IMAGE_HEIGHT maps to the literal "imageHidth", so every reader and writer has to use
	 * that exact spelling for the height to be found.
	 */
	public static final String KEY_IMAGE_HEIGHT = "imageHidth";
	public static final String KEY_IMAGE_WIDTH = "imageWidth";
	
	
	public static final String KEY_UPLOADTYPE = "uploadType";
	
	public static final String KEY_DEFAULTTEXT = "defaultText";
	public static final String KEY_SENDMSGTYPE = "sendMsgType";//0或1或2分别表示打招呼或留言或邮费
	public static final String KEY_MAXTEXTLENGTH = "maxTextLength";
	public static final String KEY_MSGTEXTCOLOR = "msgTextColor";
	
	public static final String KEY_MODIFY_TYPE = "modifyType";
	public static final String KEY_MODIFY_TEXT = "modifyText";
	
	
	/**
	 * Picker options: a maximum count of items to select and whether cancelling is allowed.
	 */
	public static final String KEY_SELECTMAXNUM = "selectMaxNum";
	public static final String KEY_ISCANCEL = "isCancel";
	
	/**
	 * Holds the index of an image within a list.
	 */
	public static final String KEY_IMAGEPOSITION = "imagePosition";

}
