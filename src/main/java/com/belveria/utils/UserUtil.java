/*
 * Static helpers for the logged-in user's stored data. Flags and account values sit in the
 * SharedPreferences file named by UrlData.SHARED, and profile fields are read from UserDB by the
 * stored user id. getUserId links the two: setUserId must run after login before any per-user
 * lookup, or the lookups use the "" default. Each setter writes with commit, which saves at once
 * on the calling thread.
 */
package com.belveria.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belveria.data.SchoolData;
import com.belveria.data.UserDB;

public class UserUtil {
	
	public static String getUserId(Context ct){
		SharedPreferences sp = ct.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		return sp.getString("id", "");
	}
	/**
	 * Key is the user id plus "BelveRiaIsCom", so each user keeps a separate flag; id "42" gives
	 * "42BelveRiaIsCom".
	 */
	public static void setIsComplete(Context ct,boolean is){
		SharedPreferences sp = ct
				.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(getUserId(ct) + "BelveRiaIsCom", is);
		// commit returns a success flag that is not checked here.
		edit.commit();
	}
	
	public static void setUserId(Context ct, String id) {
		SharedPreferences sp = ct.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = sp.edit();
		edit.putString("id", id);
		edit.commit();
	}

	public static boolean getIsComplete(Context ct) {
		SharedPreferences sp = ct.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// False for a user whose flag was never written.
		return sp.getBoolean(getUserId(ct) + "BelveRiaIsCom", false);
	}
	
	public static boolean getIsRead(Context ct){
		SharedPreferences sp = ct.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// True when never stored.
		return sp.getBoolean("isRead", true);
	}
	
	public static void setIsRead(Context ct,boolean is){
		SharedPreferences sp = ct.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("isRead", is);
		edit.commit();
	}

	/**
	 * Opens a new UserDB on each call and reads the sessionId column for the stored user id; the
	 * list activity sends it as its first POST value.
	 */
	public static String getSessionId(Context context) {
		UserDB ud = new UserDB(context);
		String sessionid = ud.getValueById("sessionId", getUserId(context));

		return sessionid;
	}

	public static String getNickName(Context context) {
		UserDB ud = new UserDB(context);
		String nickName = ud.getValueById("nickName", getUserId(context));

		return nickName;
	}

	public static String getSchool(Context context) {
		UserDB ud = new UserDB(context);
		String schoolid = ud.getValueById("schoolId_id", getUserId(context));

		// The stored id is parsed to an int and used as an index; a non-numeric id throws
		// NumberFormatException, and one past the table's end throws
		// ArrayIndexOutOfBoundsException.
		return SchoolData.SCHOOL_ID_NAME[Integer.valueOf(schoolid)];
	}
	
	public static String getSchoolId(Context context) {
		UserDB ud = new UserDB(context);
		String schoolid = ud.getValueById("schoolId_id", getUserId(context));

		return schoolid;
	}
	


	public static String getPhone(Context context) {
		UserDB ud = new UserDB(context);
		String phone = ud.getValueById("phoneNumber", getUserId(context));

		return phone;
	}

	public static String getAvatar(Context context) {
		UserDB ud = new UserDB(context);
		String avatar = ud.getValueById("avatar", getUserId(context));
 		return "http://" + avatar;
	}

	public static String getLevel(Context context) {
		UserDB ud = new UserDB(context);
		String level = ud.getValueById("level", getUserId(context));

		return level;
	}

	public static void setNotifiCount(Context context, int count) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("notifiCount", count);
		edit.commit();
	}

	public static int getNotifiCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// 0 when never stored.
		return sp.getInt("notifiCount", 0);
	}

	public static boolean getFirst(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// True until setFirst writes false.
		return sp.getBoolean("seefirst", true);
	}

	public static void setFirst(Context context, boolean first) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("seefirst", first);
		edit.commit();
	}
	
	public static String getPassword(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// Null when no password was saved.
		return sp.getString("seehipw", null);
	}
	
	public static String getAccount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		return sp.getString("seehiaccount", null);
	}
	
	public static void setAccount(Context context, String account) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("seehiaccount", account);
		edit.commit();
	}
	
	public static boolean getKeepLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// False until setKeepLogin writes true.
		return sp.getBoolean("0.80keeplogin", false);
	}
	
	public static void setKeepLogin(Context context, boolean keep) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("0.80keeplogin", keep);
		edit.commit();
	}
	
	public static void setPassword(Context context, String password) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("seehipw", password);
		edit.commit();
	}

	public static boolean getUpdateInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		// True until setUpdateInfo writes false.
		return sp.getBoolean("0.80BelveRiaUpdate", true);
	}
	
	public static void setUpdateInfo(Context context, boolean update) {
		SharedPreferences sp = context.getSharedPreferences(UrlData.SHARED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("0.80BelveRiaUpdate", update);
		edit.commit();
	}
	public static void getSharedValue(Context context,String jsonId,Object devalue)
	{
	}
}
