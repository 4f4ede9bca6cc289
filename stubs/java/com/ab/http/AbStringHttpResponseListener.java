/*
 * Stand-in for AndBase's com.ab.http.AbStringHttpResponseListener (no registry serves AndBase): the
 * callbacks of AbHttpUtil.post, all called on the main thread.
 */
package com.ab.http;

public abstract class AbStringHttpResponseListener {

	public abstract void onStart();

	public abstract void onFinish();

	public abstract void onFailure(int statusCode, String content, Throwable error);

	public abstract void onSuccess(int statusCode, String content);
}
