package com.zennoria.soccer.util;

/**
 * Callback of GetURLContents once the URL has been read.
 */
public interface AsyncTaskListener {

	// result is null when the read failed.
	void onTaskComplete(int taskId, String url, String result);
}
