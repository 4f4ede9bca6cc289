/*
 * Maps school ids to display names through two parallel arrays whose entries pair up by index.
 */
package com.belveria.data;

public class SchoolData {

	public static final String[] SCHOOL_ID_NAME = { "成都东软学院", "四川外国语大学成都学院",
			"四川农业学院都江堰校区", "四川工商学院", "其它学校" };

	public static final String[] SCHOOL_ID_ID = { "1", "2", "3", "4", "5000" };

	// 根据id获取学校
	public static String getSchoolName(String schoolid) {
		int index = -1;
		for (int i = 0; i < SCHOOL_ID_ID.length; i++) {
			String sid = SCHOOL_ID_ID[i];
			if (schoolid.equals(sid)) {
				index = i;
				break;
			}
		}
		// An unknown id returns null, and a null schoolid throws at the equals call.
		if (index == -1) {
			return null;
		} else {
			return SCHOOL_ID_NAME[index];
		}

	}
}
