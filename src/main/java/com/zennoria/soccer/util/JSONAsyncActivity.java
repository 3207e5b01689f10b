package com.zennoria.soccer.util;

/**
 * Receiver of the JSON requests sent through SoccerProvider. Both callbacks arrive on the UI
 * thread with the request id handed to syncJSON.
 */
public interface JSONAsyncActivity {

	// The raw reply text of the request.
	void onJSONRetrieved(int requestId, String response);

	// A null reply; the second argument is the request URL without "&sid=".
	void onJSONFailed(int requestId, String urlOrError);
}
