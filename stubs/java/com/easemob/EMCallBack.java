/*
 * Stand-in for the Easemob chat SDK 2.x callback (com.easemob.EMCallBack) of login and sendMessage;
 * the stand-in calls it on the main thread.
 */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
