/*
 * Stand-in for the Easemob chat SDK 2.x connection listener (com.easemob.EMConnectionListener);
 * the stand-in calls it on the main thread.
 */
package com.easemob;

public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
