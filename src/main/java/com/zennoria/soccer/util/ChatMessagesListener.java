package com.zennoria.soccer.util;

/**
 * Listener for chat messages pushed to the open chat. It may be called off the UI thread.
 */
public interface ChatMessagesListener {

	// The message as JSON text.
	void onChatMessageReceived(String jsonMessage);

	// The channel of the open chat, e.g. "chat_news"; may be null.
	String getChannel();
}
