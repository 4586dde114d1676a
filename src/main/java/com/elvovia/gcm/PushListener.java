package com.elvovia.gcm;

/**
 * Receives push messages dispatched by MainApplication.handlePushMessage.
 */
public interface PushListener {

	void handlePush(String msg);
}
