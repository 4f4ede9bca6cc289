/*
 * Keeps lucky-list entries in the lucklist table of the database that UserDB sets up. The user id
 * is read once, in the constructor, and scopes each insert, read, update and delete. An entry is
 * written as unread with a millisecond timestamp. getLuckList returns the content of one unread
 * entry, or an empty string when there is none.
 */
package com.belveria.data;

import android.content.Context;
import android.database.Cursor;

import com.belveria.utils.UserUtil;

import java.util.Date;

public class LuckDB extends UserDB {
	public final String DBNAME = "lucklist";
	public final String TIME = "time";
	public final String CONTENT = "content";
	public final String ISREAD = "isRead";
	public final String TEXT = "text";
	/**
	 * Set in the constructor and never refreshed, so a later change in what UserUtil.getUserId
	 * returns does not reach an existing instance.
	 */
	private String userid;

	public LuckDB(Context context) {
		super(context);
		userid = UserUtil.getUserId(context);
	}

	public String getValue(String key) {
		return null;
	}

	public void setTodayList(String info) {
	}

	// 添加lucklist
	public void addLuckList(String content) {
		String sql = "insert into lucklist(time,content,isRead,userid) values(?,?,?,?)";
		String time = new Date().getTime() + "";
		String isRead = "false";
		this.getWritableDatabase().execSQL(sql,
				new String[] { time, content, isRead, userid });
	}

	// 获取luckList
	public String getLuckList() {
		// 先判断是否有未设置isRead变量
		String sql = "select content from lucklist where userid=? and isRead=?";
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
	@Override
	public void setLuckListIsRead() {
		// Overrides UserDB's version so that rows are scoped by the captured id rather than by a
		// fresh UserUtil lookup.
		String sql = "update lucklist set isRead=? where isRead=? and userid=?";
		this.getWritableDatabase().execSQL(sql, new String[] { "true", "false", userid });
	}
	
	public void deleteAllList() {
		String sql = "delete from lucklist where userid=?";
		this.getWritableDatabase().execSQL(sql, new String[] { userid });
	}

}
