/*
 * Holds app-wide constants read by other classes: preference keys, storage paths, server status
 * strings, request field-name lists, help texts, broadcast actions and message codes. Each value
 * is a static final field. A few are built from others when the class loads, such as the paths
 * from PATH_FILE_MAIN and TAG_URL_START from UrlData.IP. Other code and stored data look these
 * values up by their exact strings, so editing one stops it matching anything saved or sent under
 * the old string.
 */
package com.belveria.utils;

import com.belveria.R;

//此类为暖小hi类，存放一些数据，有安卓存储文件路径，共享参数的key等等
public class BelveRiaData {
	
	/**
	 * These are keys for stored preferences. A value written under a key is read back only under
	 * the same string, so renaming a key leaves earlier saved values unread.
	 */
	public final static String SHARED_PASSWORD = "seehipw";
	public final static String SHARED_ACCOUNT = "seehiaccount";
	public final static String SHARED_NOCOUNT = "notifiCount";
	public final static String SHARED_ISREAD = "isRead";
	public final static String SHARED_USERID = "id";
	public final static String SHARED_FIRST = "seefirst";
	/**
	 * VERSION is a compile-time constant, so this forward reference through the class name reads
	 * "0.80", giving "0.80BelveRiaUpdate". Changing VERSION changes both prefixed keys, so values
	 * saved under the old keys are no longer read.
	 */
	public final static String SHARED_UPDATE = BelveRiaData.VERSION + "BelveRiaUpdate";
	public final static String SHARED_KEEPLOGIN = BelveRiaData.VERSION + "keeplogin";
	public final static String SHARED_ISCOM = "BelveRiaIsCom";
	public final static String SHARED_JSON = "belveriaJson";
	public final static String SHARED = "users";
	public final static String VERSION = "0.80";

	//路径
	public final static String PATH_FILE_MAIN = "sdcard/belveRia";
	/**
	 * TMP and IMAGE have no trailing slash while DOWN and FRIEND end in one, so callers add "/"
	 * before a file name only for the first two. PATH_AVATAR does so, giving
	 * "sdcard/belveRia/images/BelveriaAvatar".
	 */
	public final static String PATH_FILE_TMP = PATH_FILE_MAIN + "/tmp";
	public final static String PATH_FILE_DOWN = PATH_FILE_MAIN + "/download/";
	public final static String PATH_FILE_IMAGE = PATH_FILE_MAIN + "/images";
	public final static String PATH_FILE_FRIEND = PATH_FILE_MAIN + "/avatar/";
	public final static String AVATAR_FILENAME = "BelveriaAvatar" ;
	public final static String PATH_AVATAR = PATH_FILE_IMAGE + "/" + AVATAR_FILENAME ;
	public final static String RESULT_NOTEXIST = "doesNotExist" ;

	public final static String SYSTEM_ACCOUNT = "123456789" ;
	public final static String SYSTEM_NAME = "官方_暖小hi" ;
	public final static String STATUS_NODATA = "nodata" ;
	public final static String STATUS_LACK = "lack" ;
	public final static String STATUS_OK = "OK" ;
	/**
	 * ImageTextAdapter shows any content starting with "<" plus this host as an image, so changing
	 * it changes which content renders as pictures. It is the host (and port) of the server setting.
	 */
	public final static String TAG_URL_START = UrlData.IP.replaceFirst("^\\w+://([^/]*).*$", "$1") ;
	public final static String TYPE_BE_OUT = "be_out" ;
	public final static String TAG_CONTENT = "content" ;
	public final static String TAG_REPLY = "reply" ;
			
	//状态
	public final static String state_wait = "wait" ;
	public final static String state_now  = "now" ;
	public final static String state_agree = "agree" ;
	public final static String state_deny = "deny" ;
	public final static String state_bedeny = "bedeny" ;
	public final static String state_beagree = "beagree" ;

	//星座文字和图标，图标数组下标从1开始
	public final static String[] CONSTELLATION_TEXT = new String[] { "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天枰座", "天蝎座", "射手座", "摩羯座" };
	/**
	 * Index 0 is a placeholder, so the 12 icons sit at 1 to 12 and CONSTELLATION[i + 1] matches
	 * CONSTELLATION_TEXT[i]. For example, icon index 1 pairs with the first text entry, 水瓶座.
	 */
	public final static int[] CONSTELLATION = new int[] { 0, R.drawable.shuipin, R.drawable.shuangyu, R.drawable.baiyang, R.drawable.jingnvn, R.drawable.shuangzi, R.drawable.juxie, R.drawable.shizi, R.drawable.chunv, R.drawable.tianpin, R.drawable.tianxie, R.drawable.sheshou, R.drawable.mojie };

	// 列表数据所用的字段
	public static final String[] PARAGM_ACT_LIST = new String[] { "activityPic", "schoolIdId", "title", "themeId", "focusLevel", "startTime", "endTime", "nickName", "createTime", "abstract", "belongClass" };
	public static final String[] PARAGM_ACT_DETAIL = new String[] { "activityRootId_id", "userIdAvatar", "countLike", "content", "commitDate", "userId_id", "activityId", "parentId", "nickName" };
	public static final String[] PARAGM_TOPIC_LIST = new String[] { "tagSelf", "isImage", "reply", "themeId", "title", "nickName", "schoolIdId", "lastUpdateTime" };
	public final static String[] PARAGM_MESSAGE = new String[] { "replyPersonName", "themeId", "messageType", "content", "replyPersonId", "isRead", "messageId", "commitTime", "belongClass" };
	public static final String[] PARAGM_USER_DETAIL = new String[] { "focusArea", "gender", "height", "constellation", "intrestedIn", "nature", "email", "isComplete" };
	public static final String[] PARAGM_GET_FRIEND = new String[] { "avatar", "nickName", "phoneNumber" };

	//帮助问答
	public static final String[] LIST_QUES_HELP = new String[] { "发帖最多能发多少图片？", "怎么删除我发出的帖子？", "我想加别人好友，该怎么做？", "认证需要多少时间？", "认证需要什么？", "认证过后能做什么？", "为什么我不能发表校园活动？", "给自己匹配好友的时间可以改变吗？", "怎么修改自己的信息？", "我能改变我点击like or pass 后，做出的选择吗？", "为什么有时候 接收信息延迟？" };
	/**
	 * Answers pair with LIST_QUES_HELP by index, and both arrays hold 11 entries. A question added
	 * to one array needs its answer at the same position in the other.
	 */
	public static final String[] LIST_ANS_HELP = new String[] { "发帖现在最多能发三张哦。", "可以长按自己帖字的一楼，即可选择删除。", "可以在通讯录里搜索好友或在看帖子时点击他的头像哦。", "工作人员会尽快的认证，一般不会超过一天", "为了能给你匹配最佳的人选，需要您完善你的信息，和学生证信息。", "认证过后您就可以在每晚九点耐心的等待您的那个ta", "校园活动只能是我们认证是学校的工作人员才能发送哦。", "这个，还不能改。", "直接在账户设置里，点击修改即可。", "这个不行的哦，所以请您做出明智的决定。", "网络问题，无法预控" };

	//提示数据
	public static final String  examine_one_explain = "	只需要简单的2步完成认证，就可以在每晚9点触发神奇的事件，会有你意想不到的好事发生喔。 \n"
			+ "	认证完成后如果你一不小心交到桃花运，千万别忘了请小编胡吃海喝一顿哈^_^" ;
	
	public final static String  examine_two_a = "	点击下方按钮上传包含姓名、学校、照片的学生证明图片（如学生证、校园一卡通等官方证件）。\n"
			+	"	刚拿到录取通知书的大一的小鲜肉们只要上传录取通知书也是可以的喔^_^\n"
			+	"	拍照的时候请确保照片上的文字信息清晰可辨，我们将在24小时内审核。" ;
	
	public final static String  examine_two_b = "	如果审核同学没有及时在24小时以内给你审核结果，你可以通过下方的“审核问题”按钮找产品经理吐槽。我们一定会把那位审核同学大卸八块给你一个交代的。" ;
	
	//广播action
	public final static String BROADCAST_NOTIFICATION = "com.belveria.notification" ;
	/**
	 * These are broadcast action strings. A receiver only gets the intent if its filter names
	 * exactly the same action.
	 */
	public final static String BRO_MESSAGE = "com.belveria.message" ;
	public final static String BRO_GETLUCK = "com.belveria.luck" ;

	//消息代号
	public static final int REFRESH = 1 ;
	public static final int LOADMORE = 2 ;
	public static final int NOTI_LUCK =1 ;
	public static final int FIRST = 3 ;
	public static final int OPEN_ACT = 4 ;
	public static final int DELETE = 5 ;
	public static final int CODE_LIST_FINISH = 6 ;
	public static final int TIME_OUT = 7 ;
	
	//通知代号
	public static final int NOTIFI_LUCK = 1 ;
	public static final int NOTIFI_MESSAGE = 2 ;

}
