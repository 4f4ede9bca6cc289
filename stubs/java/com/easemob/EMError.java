/*
 * Stand-in for the Easemob chat SDK 2.x error codes (com.easemob.EMError) the app and the stand-in use.
 */
package com.easemob;

public class EMError {

	public static final int NONETWORK_ERROR = -1001;
	public static final int UNABLE_CONNECT_TO_SERVER = -1003;
	public static final int INVALID_PASSWORD_USERNAME = -1005;
	/** the account logged in elsewhere */
	public static final int CONNECTION_CONFLICT = -1014;
	public static final int USER_REMOVED = -1023;
}
