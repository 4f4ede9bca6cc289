/*
 * Stand-in for the Easemob chat SDK 2.x text body (com.easemob.chat.TextMessageBody); toString()
 * gives txt:"<text>", which the chat screens cut the text out of.
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "txt:\"" + message + "\"";
	}
}
