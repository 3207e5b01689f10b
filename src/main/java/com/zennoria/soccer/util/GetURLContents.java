package com.zennoria.soccer.util;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zennoria.Application;
import com.zennoria.HttpUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Single-use wrapper: an AsyncTask runs once, so call execute, executeOnExecutor or getIt at most
 * once per instance.
 */
public class GetURLContents {
	private AsyncTask<URL, Void,String> job=new GetURLJob();
	private AsyncTaskListener listener;
	private URL url;
	private int taskId;
	/**
	 * One HttpUtil shared by all instances, created lazily on a worker thread.
	 */
	public static HttpUtil hu;
	
	/**
	 * 
	 * @param listener : callback to notify calling class
	 * @param surl : url to read
	 */
	public GetURLContents(AsyncTaskListener listener, String surl) {
		if (Application.debug) Log.d("debug","debug: " + surl);
		this.listener=listener;
		try {
			// "&dev=" is appended, so surl must already contain a query. On a malformed URL, url
			// stays null and the listener is never called.
			this.url= new URL(surl.concat("&dev="+Application.getDeviceId_2()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void finalize() {
		url=null;
		job=null;
		listener=null;
	}
	
	/**
	 * execute to read the URL in the background
	 * @param taskId : used to identify this asynchronous call in the onTaskComplete method of the listener
	 */
	public void execute(int taskId) {
			this.taskId = taskId;
			job.execute(url);
	}

	/**
	 * executeOnExecutor to read the URL in the background
	 * @param taskId : used to identify this asynchronous call in the onTaskComplete method of the listener
	 */
	public void executeOnExecutor(int taskId) {
		this.taskId = taskId;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Runs in parallel with other AsyncTasks instead of in the default serial queue.
			job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else job.execute(url);
	}

	/**
	 * 
	 * @return the content of the URL provided
	 */
	public String get() {
		try {
			// Blocks until the task ends; returns null on failure, cancellation or interruption.
			return job.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * canceling the execution before it's done
	 * @return whether the job could be cancelled
	 */
	public boolean cancel() {
		return job.cancel(true);
	}

	/**
	 * execute and waits for the result of the URL
	 * @param taskId : used to identify this asynchronous call in the onTaskComplete method of the listener
	 * @return the content of the URL provided
	 */
	public String getIt(int taskId) {
		execute(taskId);
		// Blocks the calling thread until the content has been read.
		return get();
	}

	/**
	 * 
	 * @return is the job still running?
	 */
	public boolean running() {
		return job.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * 
	 * @return is the job not yet started?
	 */
	public boolean pending() {
		return job.getStatus() == AsyncTask.Status.PENDING;
	}
	
	/**
	 * 
	 * @return is the job finished?
	 */
	public boolean finished() {
		return job.getStatus() == AsyncTask.Status.FINISHED;
	}
	
	//------------------------------------------------------------------------
	// private part
	//------------------------------------------------------------------------
	private class GetURLJob extends AsyncTask<URL, Void,String>{
		
		// reads the URL given in parameter
		// returns its content as a String
		@Override
		protected String doInBackground(URL... params) {
			try {
				if (hu == null) hu = new HttpUtil();
				return hu.URLToString(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Drops "&sid=" and everything after it, so "...?a=1&sid=x&dev=9" is reported as
			// "...?a=1". The result is null if the read failed.
			if (listener != null && url != null) listener.onTaskComplete(taskId,url.toString().replaceAll("&sid=.*",""), result);
		}
	}
}
