/*
 * Constants shared across the app: server endpoint URLs built at class load from a base address,
 * JSON keys, the SharedPreferences file name, request type codes and reply status strings. The
 * list activity uses the DATA values as message codes and the STATUS values to read each reply.
 */
package com.belveria.utils;

public class UrlData {

	public static final int CODE_REPLY = 110;
	public static final int CODE_ARTICLE = 321;
	/**
	 * Equal to CODE_ARTICLE, so one switch cannot list both as cases.
	 */
	public static final int NEWMESSAGE = 321;

	/**
	 * Read once when the class loads from the belveria.server system property, falling back to the
	 * default; setting the property later has no effect.
	 */
	public static final String IP = System.getProperty("belveria.server", "https://api.service.example");
	/**
	 * Reads the same property with the same default as IP, so both always hold the same base.
	 */
	public static final String IPN = System.getProperty("belveria.server", "https://api.service.example");

	/**
	 * Each URL is the base plus a path, fixed at class load.
	 */
	public static final String URL_REGISTER = IPN + "/sighin_sighout/";
	public static final String URL_LOADFILE = IPN + "/community/newpic/";

	public static final String URL_ADDTOPIC = IP + "/community/newarticle/";
	public static final String URL_ALTER_TOPIC = IPN + "/community/communitynewarticlerepeat/";
	public static final String URL_DELETE_PHOTO = IPN
			+ "/community/deletecommunityimage/";

	public static final String URL_LIST_FIRST = IPN + "/community/requestlist/";
	public static final String URL_REPLY = IP + "/community/replylist/";
	public static final String URL_SAYLIKE = IP + "/community/clickpraise/";
	public static final String URL_DETAIL_ARTICLE = IP + "/community/openlist/";
	public static final String URL_DELETE_ACT = IP
			+ "/activity/delactivityArticledelete/";
	public static final String URL_DETELE = IP + "/community/delarticletheme/";

	public static final String URL_SETREAD = IP + "/community/setisread/";
	public static final String URL_GETFORM = IP + "/community/requestinform/";
	public static final String URL_OPENACT = IP
			+ "/activity/openactivitylist/";
	public static final String URL_REPLY_ACT = IP
			+ "/activity/replyactivitylist/";
	public static final String URL_ACT_SAYGOOD = IP
			+ "/activity/clickactivitypraise";

	// 登陆注册模块
	public static final String URL_LOGIN = IPN + "/sighin_sighout/android_login/";
	public static final String URL_GET_VERSION = IP
			+ "/sighin_sighout/utilversionupdate/";
	public static final String URL_ACCOUT_EXIT = IP
			+ "/sighin_sighout/android_logout/";
	public static final String URL_KEEP_ALIVE_LOGIN = IP
			+ "/sighin_sighout/keepalivelogin/";
	public static final String URL_CHECK_PHONE = IP
			+ "/sighin_sighout/authenticate_phoneNumber/";
	public static final String URL_CHECK_NICKNAME = IP
			+ "/sighin_sighout/anthenticate_nickName/";
	public static final String URL_CHECK_CODE = IP
			+ "/sighin_sighout/utilreturnPassword/";
	public static final String URL_GET_CODE = IP
			+ "/sighin_sighout/utilverificationCode/";
	/**
	 * Differs from URL_GET_CODE only in letter case and points to a different path.
	 */
	public static final String URL_GET_Code = IP
			+ "/sighin_sighout/utilgetVerifyCode/";

	public static final String URL_GET_NICKNAME = IP
			+ "/sighin_sighout/utilphoneNumberToNickName/";
	public static final String URL_SET_PASSWORD = IP
			+ "/sighin_sighout/utilsetnewpwd/";
	public static final String URL_AVATAR = IPN + "/sighin_sighout/uploadimage/";
	public static final String URL_EXAMINE_TWO = IPN + "/sighin_sighout/sign_in_second/";

	public static final String URL_CHANGE_PASSWORD = IP
			+ "/sighin_sighout/changepassword/";

	// sighin_sighout模块
	public static final String URL_GIVE_SUGGEST = IP
			+ "/sighin_sighout/collectfeedback/";
	public static final String URL_CHANGE_NAME = IP
			+ "/sighin_sighout/changepersonaldetailnickName/";
	public static final String URL_CHANGE_SIGNATURE = IP
			+ "/sighin_sighout/changesignature/";
	public static final String URL_USER_DETAIL_OTHER = IP + "/sighin_sighout/searchpersonaldetailother/";
	public static final String URL_LIST_FRIEND = IP
			+ "/sighin_sighout/searchpersonalfriends/";
	public static final String URL_CHANGE_INTERESTED = IP
			+ "/sighin_sighout/changepersonaldetailintrestedIn/";
	public static final String URL_CHANGE_NATURE = IP
			+ "/sighin_sighout/changepersonaldetailnature/";
	public static final String URL_CHANGE_CONS = IP
			+ "/sighin_sighout/changepersonaldetailconstellation/";
	public static final String URL_CHANGE_HEIGHT = IP
			+ "/sighin_sighout/changepersonaldetailheight/";
	public static final String URL_CHANGE_DETAIL = IP
			+ "/sighin_sighout/changepersonaldetail/";
	public static final String URL_USER_DETAIL = IP
			+ "/sighin_sighout/searchpersonaldetail/";
	public static final String URL_STOP_LUCK = IPN
			+ "/sighin_sighout/cancelmatching/";

	// 缘分模块
	public static final String URL_FATES_LIKE = IP + "/fate/fatelike/";
	public static final String URL_FATES_START = IP + "/fate/fatestart/";

	// 活动模块
	public static final String URL_ACTLIST = IP
			+ "/activity/requestactivitylist/";
	public static final String URL_ADDACT = IP + "/activity/newactivity/";
	public static final String URL_ALTER_ACT = IPN
			+ "/activity/communitynewactivityrepeat/";
	public static final String URL_IMAGE_ACT = IPN + "/activity/activitynewpic/";
	public static final String URL_APPLY_ACT = IPN + "/activity/applyactivity/";
	public static final String URL_ALREAD_SEND_ACT = IP
			+ "/activity/searchpersonalactivity/";
	public static final String URL_ALREAD_REPLY_ACT = IP
			+ "/activity/searchpersonalactivityreply/";
	public static final String URL_ALREADY_APPLY = IP
			+ "/activity/searchpersonalactivityapply/";

	// 社区模块
	public static final String URL_ALREAD_SEND_TOPIC = IP
			+ "/community/searchpersonalarticle/";
	public static final String URL_ALREAD_REPLY_TOPIC = IP
			+ "/community/searchpersonalreply/";

	/**
	 * Field names of one article detail item in a JSON reply.
	 */
	public static final String[] ARTICE_DETAIL = new String[] { "rootId_id",
			"userIdAvatar", "countLike", "content", "commitDate", "userId_id",
			"articleId", "parentId", "nickName" };
	/**
	 * Relative path with no leading slash.
	 */
	public static final String PATH_FILE = "sdcard/belveRia/tmp";

	public static final String TAG_CONTENT = "content";
	public static final String TAG_REPLY = "reply";

	// 存储
	public static final String SHARED = "users";
	// 做参数的
	public static final int DATA_FIRST = 1;
	/**
	 * DATA_FIRST to DATA_DELETE serve both as Message.what values and as Thread_GetList types, so
	 * they must stay distinct.
	 */
	public static final int DATA_MORE = 2;
	public static final int DATA_REFRESH = 3;
	public static final int DATA_DELETE = 4;

	/**
	 * Compared with equals against the reply's "status" field, so case matters.
	 */
	public static final String STATUS_NODATA = "nodata";
	public static final String STATUS_LACK = "lack";
	/**
	 * Upper case, unlike RESULT_MESSAGE below, which is "ok".
	 */
	public static final String STATUS_OK = "OK";

	// 统一结果
	public static final String RESULT_MESSAGE = "ok";
	
}
