/*
 * Owns the app's local SQLite database through SQLiteOpenHelper and creates five tables on first
 * open: users, message, chatmessage, notification and lucklist. Values are bound as strings, so
 * flags such as isRead hold "true" or "false", and times keep whatever text the caller or the
 * pushed JSON supplied. Every table except users has a userid column, and most queries on those
 * tables filter by a userid taken from a parameter or from UserUtil.getUserId at call time. Pushed
 * messages keep their whole JSON in content, and messageToMap turns them back into maps through
 * BelveRiaJson, with this class supplying the keys via getParagm.
 */
package com.belveria.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ab.util.AbDateUtil;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDB extends SQLiteOpenHelper implements BelveRiaJson.EasyGetJson {
	/**
	 * The users table has no userid column; rows are keyed by id, which isExist_User, update_User,
	 * getValueById and setValueById all match on.
	 */
	private final String first_create = "create table users("
			+ "nickName text,schoolId_id text,id text,phoneNumber text,"
			+ "avatar text,sessionId text,"
			+ "sessionTime text,signature text," + "isComplete text,level text)";
	private final static String db_name = "Nuan14"; // 数据库名称
	/**
	 * onCreate runs only when this database file does not exist yet, so with the version fixed at
	 * 1, changed table definitions in onCreate reach only fresh installs.
	 */
	private final static int db_version = 1;

	/**
	 * Kept so that methods without a userid argument can ask UserUtil.getUserId for the current
	 * id.
	 */
	private Context mContext;

	private String TAG = "seehidb";

	public UserDB(Context context) {
		super(context, db_name, null, db_version);
		mContext = context;

	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back all five
	 * tables together.
	 */
	@Override
	public void onCreate(SQLiteDatabase dbmanger) {
		// 创建用户表
		// 创建message表，messageId createTime content isRead userid
		String message_sql = "create table message(messageId text,createTime text,content text,isRead text,userid)";
		dbmanger.execSQL(first_create);

		dbmanger.execSQL(message_sql);

		// 创建chatmessage
		String chat = "create table chatmessage(phone text,nickName text,avatar text,isSystem text,userid text)";
		dbmanger.execSQL(chat);

		// 创建验证消息表
		String notification = "create table notification(phone text,nickName text,reason text,result text,time text,userid text)";
		dbmanger.execSQL(notification);

		// time holds epoch milliseconds as text, which haveNewLuck reads back with Long.valueOf.
		String lucklist = "create table lucklist(time text,content text,isRead text,userid text)";
		dbmanger.execSQL(lucklist);

		Log.e(TAG, "创建了数据库");
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}

	// 添加uesr表项主要的方法
	public void add(String nickName, String schoolId_id, String id,
			String phoneNumber, String avatar,

			String sessionId, String sessionTime, String signature,
			String iscom, String level) {
		// There is no duplicate check on id; two calls with one id give two rows, and getValueById
		// then reads whichever row the cursor yields first.
		String sql = "insert into users(nickName,schoolId_id,id,phoneNumber,avatar,sessionId"
				+ ","
				+ "sessionTime,signature,isComplete,level) values(?,?,?,?,?,?,?,?,?,?)";

		String[] mString = new String[] { nickName, schoolId_id, id,
				phoneNumber, avatar, sessionId,

				sessionTime, signature, iscom, level };

		this.getWritableDatabase().execSQL(sql, mString);
		Log.e(TAG, "添加用户了");
	}

	// 判断此id是否存在
	public boolean isExist_User(String id) {
		boolean isExist = true;
		String sql = "select count(*) from users where id=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { id });
		// count(*) always returns exactly one row, so moveToNext needs no check; the count is read
		// as text and compared with "0".
		cursor.moveToNext();
		String count = cursor.getString(0);// 是否存在用户
		cursor.close();
		Log.i("db", count);
		if (count.equals("0")) {
			isExist = false;
			Log.e(TAG, "数量：" + count);
		}
		return isExist;
	}

	// 更新用户信息 user userid
	public void update_User(String nickName, String avatar, String schoolid,
			String id, String signature, String sessionId, String sessionTime,
			String iscom, String level) {
		// The binding order must follow the placeholders, eight set values first and then id for
		// the where clause, which is why id comes last in mString.
		String sql = "update users set "
				+ "nickName=?,avatar=?,schoolId_id=?,signature=?,sessionId=?,"
				+ "sessionTime=?,isComplete=?,level=? where id=?";
		String[] mString = new String[] {
				nickName, avatar, schoolid, signature, sessionId, sessionTime,
				iscom, level, id };
		for (int i = 0; i < mString.length; i++) {

			Log.i(TAG, "更新user:" + mString[i]);
		}
		this.getWritableDatabase().execSQL(sql, mString);
	}

	// 根据userids获取数据 user userids
	public String getValueById(String name, String id) {
		// name is placed into the SQL text as a column name. Any failure, such as no matching row
		// (getString on an empty cursor) or an unknown column, is swallowed and returns the empty
		// string.
		String sql = "select " + name + " from users where id=?";
		String s = "";
		Cursor cursor = null;
		try {
			cursor = this.getReadableDatabase().rawQuery(sql,
					new String[] { id });
			cursor.moveToNext();
			Log.e(TAG, "value：" + cursor.getString(0));
			s = cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return s;
	}

	// 修改用户信息 userids
	public void setValueById(String userid, String key, String value) {
		// key is placed into the SQL text as a column name; an id with no row updates nothing and
		// raises no error.
		String sql = "update users set " + key + "=? where id=?";
		String[] mString = new String[] { value, userid };
		this.getWritableDatabase().execSQL(sql, mString);
	}

	// 添加系统推送的信息表项，先查看是否存在此数据 message
	public void addMessage(JSONObject json) throws JSONException {
		// getString throws JSONException when messageId or commitTime is missing, before anything
		// is written.
		String messageId = json.getString("messageId");
		// Existence is checked on messageId alone, so a message already stored for one user is not
		// added again for another.
		if (!isExistMessage(messageId)) {
			// commitTime becomes createTime, which isTrueTime parses as yyyy-MM-dd HH:mm:ss; any
			// other format keeps the message out of the recent pass of messageToMap.
			String createTime = json.getString("commitTime");
			String content = json.toString();
			String id = UserUtil.getUserId(mContext);
			String sql = "insert into message (messageId,createTime,content,isRead,userid) values(?,?,?,?,?)";
			String isRead = "false";
			this.getWritableDatabase().execSQL(sql,
					new String[] { messageId, createTime, content, isRead, id });
		}

	}

	// message 查询信息是否存在
	public boolean isExistMessage(String messageId) {
		boolean isExist = true;
		String sql = "select count(*) from message where messageId=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { messageId });
		cursor.moveToNext();
		String count = cursor.getString(0);
		cursor.close();
		if (count.equals("0")) {
			isExist = false;
		}
		return isExist;
	}

	// message 设置已读
	public void setIsRead(String messageId) {
		Log.i(TAG, "设置已读：" + messageId);
		// Two read flags are kept in step: the isRead column, using "true"/"false", and an isRead
		// field inside the stored JSON, using "True"/"False".
		String sql_update = "update message set isRead=? where messageId=?";
		this.getWritableDatabase().execSQL(sql_update,
				new String[] { "true", messageId });
		String sql = "select content from message where messageId=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { messageId });
		// Precondition: a row with this messageId must exist, or getString on the empty cursor
		// throws after the update has matched nothing.
		cursor.moveToNext();
		String content = cursor.getString(0);
		cursor.close();
		try {
			JSONObject json = new JSONObject(content);
			// A missing isRead field throws JSONException, which is only printed, leaving the
			// column set but the JSON unchanged; a value other than "False" is left as it is.
			if (json.getString("isRead").equals("False")) {
				json.remove("isRead");
				json.put("isRead", "True");
				String sql_update2 = "update message set content=? where messageId=?";
				this.getWritableDatabase().execSQL(sql_update2,
						new String[] { json.toString(), messageId });
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// message 获取message表中的项 解析成map(一天内的推送及未读的推送)
	public ArrayList<HashMap<String, String>> messageToMap() throws JSONException {
		Log.i(TAG, "调用了数据库map方法");
		ArrayList<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
		// Holds the ids taken so far, so the unread pass skips any message the recent pass already
		// handled and none appears twice.
		List<String> list_id = new ArrayList<String>();
		String userid = UserUtil.getUserId(mContext);
		// 获取当前用户的所有消息
		String sql = "select content,createTime,messageId from message where userid=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		while (cursor.moveToNext()) {
			String messageId = cursor.getString(2);
			String time = cursor.getString(1);
			String text_json = cursor.getString(0);
			// 判断是否在一天之内
			if (isTrueTime(time)) {
				// The id is recorded even when isValue later rejects the JSON, so the unread pass
				// skips that message too.
				list_id.add(messageId);
				text_json = text_json.trim();
				BelveRiaJson sjson = new BelveRiaJson(text_json);
				// This class supplies the keys for BelveRiaJson through getParagm, which returns
				// BelveRiaData.PARAGM_MESSAGE.
				sjson.setJsonParagm(this);
				Log.i(TAG, "获取corsor信息" + text_json);
				// Only JSON that BelveRiaJson.isValue accepts becomes a map; the rest is dropped
				// without notice.
				if (sjson.isValue()) {
					HashMap<String, String> map = sjson.toMap();
					maplist.add(map);
				}
			}
		}
		cursor.close();

		// 未读的
		String sql2 = "select content,createTime,messageId from message where isRead='"
				+ "false" + "' and userid=?";
		// Unread messages come in regardless of age and are appended after all recent ones; an
		// unread message from three days ago fails isTrueTime and is added here.
		Cursor cursor2 = this.getReadableDatabase().rawQuery(sql2,
				new String[] { userid });
		while (cursor2.moveToNext()) {
			String id = cursor2.getString(2);
			String text_json = cursor2.getString(0);
			// 除去已经添加的
			if (list_id.indexOf(id) == -1) {
				list_id.add(id);
				text_json = text_json.trim();
				BelveRiaJson sjson = new BelveRiaJson(text_json);
				sjson.setJsonParagm(this);
				Log.i(TAG, "获取corsor信息" + text_json);
				if (sjson.isValue()) {
					HashMap<String, String> map = sjson.toMap();
					maplist.add(map);
				}
			}

		}
		cursor2.close();

		Log.i(TAG, "数据库的消息：" + maplist.toString());
		return maplist;
	}

	// 判断时间是否在当前时间24小时之内
	@SuppressLint("SimpleDateFormat")
	private boolean isTrueTime(String time) {
		boolean result = false;
		Date mdate = new Date();// 当前时间
		long date1 = mdate.getTime();
		// The pattern is parsed in the device's default time zone; a parse failure leaves result
		// false, so malformed times count as old.
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date parsed = mFormat.parse(time);
			long date2 = parsed.getTime();
			// An offset from AbDateUtil.getOffectHour of at most 24 between now and the parsed
			// time counts as recent.
			if (AbDateUtil.getOffectHour(date1, date2) <= 24) {
				result = true;
			}
		} catch (ParseException e) {

		}
		return result;
	}

	// 获取未读信息的数量 message
	public int getUnreadMessageCount() {
		// count(*) yields one row, and its text is parsed with Integer.valueOf, for example "3"
		// gives 3.
		String sql = "select count(*) from message where isRead='" + "false"
				+ "' and userid=?";
		String userid = UserUtil.getUserId(mContext);
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		cursor.moveToNext();
		String count = cursor.getString(0);
		return Integer.valueOf(count);
	}

	// 获取参数 message
	@Override
	public String[] getParagm() {
		return BelveRiaData.PARAGM_MESSAGE;
	}

	// 删除此对话
	public void removeMessage(String userid, String phoneNumber) {
		// Removes the conversation entry for this owner and peer phone from chatmessage; the
		// message table is not touched.
		String sql = "delete from chatmessage where userid=? and phone=?";
		this.getWritableDatabase().execSQL(sql, new String[] { userid, phoneNumber });
	}

	// chatmessage 获取
	public ArrayList<Map<String, String>> getMessageList(String userid) {

		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// nickName != 'null' drops rows whose nickName is the text null, and also rows where it is
		// SQL NULL, because the comparison yields NULL for them.
		String sql = "select * from chatmessage where userid=? and nickName!='null'";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		Log.i(TAG, "获取的cursor" + cursor.toString());
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// select * returns columns in the table's order (phone, nickName, avatar, isSystem,
			// userid), so these indices depend on the chatmessage definition in onCreate; phone is
			// exposed under the key phoneNumber.
			map.put("phoneNumber", cursor.getString(0));
			map.put("nickName", cursor.getString(1));
			map.put("avatar", cursor.getString(2));
			map.put("isSystem", cursor.getString(3));
			Log.i(TAG, "cursor有数据" + map.toString());
			list.add(map);
		}
		Log.i(TAG, "获取的总数据" + list.toString());
		return list;
	}

	// 增加
	public void addMessage(String phone, String name, String avatar,
			String isSystem,
			String userid) {
		// A phone that is new for this user inserts a full row; otherwise only the avatar is
		// refreshed.
		if (!isExistChatMessage(phone, userid)) {
			Log.i(TAG, "开始添加:" + phone + name + avatar);
			String sql = "insert into chatmessage(phone,nickName,avatar,isSystem,userid) values(?,?,?,?,?)";
			this.getWritableDatabase().execSQL(
					sql,
					new String[] { phone, name, avatar, isSystem,
							userid });
		} else {
			// The update matches on nickName rather than phone, so if the stored name differs from
			// name nothing changes, and isSystem is never updated here.
			String sql = "update chatmessage set avatar=? where userid=? and nickName=?";

			this.getWritableDatabase().execSQL(sql,

			new String[] { avatar, userid, name });
			Log.i(TAG, "更新消息联系人数据： " + avatar);
		}

	}

	private boolean isExistChatMessage(String phone, String userid) {
		boolean result = true;
		String sql = "select * from chatmessage where phone=? and userid=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { phone, userid });
		if (cursor.moveToNext()) {
			// 存在此name return true
			Log.i(TAG, "存在此name");
		} else {
			Log.i(TAG, "不存在此name");
			result = false;
		}
		return result;
	}

	// notification 获取所有验证消息
	public ArrayList<Map<String, String>> getNotification(String userid) {

		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Rows sort by the text of time, so the order is chronological only when all times share
		// one fixed-width format.
		String sql = "select * from notification where userid=? order by time desc";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		Log.i(TAG, "获取的cursor" + cursor.toString());
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			// Columns come in table order (phone, nickName, reason, result, time, userid); only
			// the first three are returned, with phone under phoneNumber.
			map.put("phoneNumber", cursor.getString(0));
			map.put("reason", cursor.getString(2));
			map.put("nickName", cursor.getString(1));
			Log.i(TAG, "cursor有数据" + map.toString());
			list.add(map);
		}
		Log.i(TAG, "获取的总数据" + list.toString());
		return list;
	}

	// notification 已发送的验证请求
	public void addNotification(String phone, String nickName, String reason,
			String state, String time, String userid) {
		// 先删除当前的验证信息
		String sql_delete = "delete from notification where result=? and userid=? and nickName=?";
		// Clears earlier rows in state "now" for this user and nickName, whatever state is passed;
		// two calls with state "wait" for one nickName leave two rows, while two calls with "now"
		// leave one.
		this.getWritableDatabase().execSQL(sql_delete,
				new String[] { "now", userid, nickName });

		String sql = "insert into notification(phone,nickName,reason,result,time,userid) values(?,?,?,?,?,?)";
		this.getWritableDatabase()
				.execSQL(sql,
						new String[] { phone, nickName, reason, state, time,
								userid });
	}

	// notification 添加被请求的
	public void addNotification_be(String phone, String nickName,
			String reason, String state, String time, String userid) {
		// 先删除当前的验证信息
		String sql_delete = "delete from notification where result=? and userid=? and nickName=?";
		// Here the delete matches result equal to state, so repeated calls with one state for a
		// nickName keep only the newest row, and rows in other states stay.
		this.getWritableDatabase().execSQL(sql_delete,
				new String[] { state, userid, nickName });

		String sql = "insert into notification(phone,nickName,reason,result,time,userid) values(?,?,?,?,?,?)";
		this.getWritableDatabase()
				.execSQL(sql,
						new String[] { phone, nickName, reason, state, time,
								userid });
	}

	// notification 查询是否存在此验证消息
	public boolean haveNotification(String userid, String phone) {
		String sql = "select * from notification where userid=? and phone=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid, phone });
		// True when at least one row exists for this user and phone, whatever its result.
		return cursor.moveToNext();
	}

	// notification 删除通知
	public void deleteNotification(String userid, String phone) {
		String sql_delete = "delete from notification where userid=? and phone=?";
		this.getWritableDatabase().execSQL(sql_delete,
				new String[] { userid, phone });
	}

	// notification 更新通知状态
	public void setStateNotification(String state, String phone, String time,
			String userid) {

		// phone and time together pick the row, so time must match the stored text exactly, for
		// example the value that getNotificationByPhone returns.
		String sql = "update notification set result=? where phone=? and time=? and userid=?";
		this.getWritableDatabase()
				.execSQL(sql,
						new String[] { state, phone, time, userid });
	}

	// notification 获取通知的时间
	public String getNotificationByPhone(String phone, String userid) {
		// Gives the time of the first "wait" row for this phone, or an empty string when there is
		// none.
		String sql = "select time from notification where phone=? and result=? and userid=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { phone, "wait", userid });
		return cursor.moveToNext() ? cursor.getString(0) : "";
	}

	// notification 获取产生的通知数量
	public String getNowNotification(String userid) {
		String count = "0";
		// Counts the user's rows in state "now" and returns the count as text, for example "2".
		String sql = "select count(*) from notification where result=? and userid=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { "now", userid });

		if (cursor.moveToNext()) {
			Log.i(TAG, "获取验证消息的数量：" + cursor.getString(0));
			count = cursor.getString(0);
		} else {
			Log.i(TAG, "获取验证消息的数量：" + 0);
			count = "0";
		}
		return count;
	}

	// notification 获取历史通知
	public ArrayList<Map<String, String>> getAllNotification(String userid) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Drops rows whose result is the text null or SQL NULL; the keys here are phone, nickName,
		// reason, result and time, unlike the phoneNumber key used by getNotification.
		String sql = "select * from notification where userid=? and result!='null' order by time desc";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("phone", cursor.getString(0));
			map.put("nickName", cursor.getString(1));
			map.put("reason", cursor.getString(2));
			map.put("result", cursor.getString(3));
			map.put("time", cursor.getString(4));
			list.add(map);
		}

		return list;
	}

	// 添加lucklist
	public void addLuckList(String content, String userid) {
		// time is the current epoch time in milliseconds as text, the format haveNewLuck reads
		// back.
		String sql = "insert into lucklist(time,content,isRead,userid) values(?,?,?,?)";
		String time = new Date().getTime() + "";
		String isRead = "false";
		this.getWritableDatabase().execSQL(sql,
				new String[] { time, content, isRead, userid });
	}

	// 获取luckList
	public String getLuckList(String userid) {
		// 先判断是否有未设置isRead变量
		String sql = "select content from lucklist where userid=? and isRead=?";
		// Returns the first unread content the cursor yields without marking it read;
		// setLuckListIsRead flags it afterwards.
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid, "false" });
		// 存在未读记录，直接返回数据库记录
		if (cursor.moveToNext()) {
			String content = cursor.getString(0);
			cursor.close();
			return content;
		} else {// 不存在未读记录返回空字符串
			cursor.close();
			return "";
		}
	}

	// 将未读记录设置为已读
	public void setLuckListIsRead() {
		// The user id comes from UserUtil at call time rather than from a parameter.
		String sql = "update lucklist set isRead=? where isRead=? and userid=?";
		this.getWritableDatabase().execSQL(sql,
				new String[] { "true", "false", UserUtil.getUserId(mContext) });
	}

	// 通过时间比较判断是否需要更新本地数据
	public boolean haveNewLuck(long time, String userid) {
		// Starts as true, so a user with no lucklist rows is reported as needing an update.
		boolean result = true;
		String sql = "select time from lucklist where userid=?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql,
				new String[] { userid });
		if (cursor.moveToNext()) {
			Log.i(TAG, "有匹配信息存在数据库");
			// Reads the last row of the cursor; the query has no order by, so this is the last row
			// in the order SQLite returns.
			cursor.moveToLast();
			String dbtime = cursor.getString(0);
			// Long.valueOf throws NumberFormatException if the stored time is not a millisecond
			// count as written by addLuckList.
			long longtime = Long.valueOf(dbtime);
			// Only the month and the day of month are compared, in the default time zone: time on
			// 5 March against a stored 5 March gives false, and against 4 March or 5 April gives
			// true.
			Calendar ca1 = Calendar.getInstance();
			ca1.setTime(new Date(time));
			Calendar ca2 = Calendar.getInstance();
			ca2.setTime(new Date(longtime));
			// 月份不同则需要更新
			if (ca1.get(Calendar.MONTH) == ca2.get(Calendar.MONTH)) {
				// 同月同日则不需要更新
				if (ca1.get(Calendar.DATE) == ca2.get(Calendar.DATE)) {
					Log.i(TAG, "不需要更新");
					result = false;
				} else {
					Log.i(TAG, "需要更新");
				}
			} else {
				Log.i(TAG, "需要更新");
			}
		} else {
			Log.i(TAG, "没有匹配信息存在数据库");
		}
		return result;
	}

}
