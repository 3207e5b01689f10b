/*
 * Keeps a job recurring on Android from Lollipop up to but not including O. addJobAlive schedules
 * job 0 to wait at least two minutes and to need any network. onStartJob then reports the job
 * finished while asking for a reschedule, so the scheduler reruns it under linear backoff.
 * stopService cancels this app's jobs and stops the plain service that startService starts; all
 * three do nothing on other versions or with a null context.
 */
package com.zennoria.soccer.util;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zennoria.Application;

public class AliveService extends JobService {

	public static final String TAG = "AliveService";
	/**
	 * Scheduling again with this id replaces the pending job rather than adding a second one.
	 */
	private static final int JOB_ALIVE = 0;
	private static final int INITIAL_BACKOFF = 1000 * 60;           // 1 minute (in millis)
	private static final int MINIMUM_LATENCY = 1000 * 60 * 2;		// 2 minutes (in millis)
	
	public AliveService() {
		super();
	}
	
	public static void startService(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				&& context != null) {
			context.startService(new Intent(context, AliveService.class));
		}
	}

	public static void stopService(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				&& context != null) {
			JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (js != null)	{
				// cancelAll drops every job of this app, not only job 0.
				js.cancelAll();
			}
			context.stopService(new Intent(context, AliveService.class));
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void addJobAlive(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				&& context != null) {
			// Any failure while building or scheduling, including a null scheduler, is swallowed
			// and printed only when debugging.
			try {
				// create the job
				JobInfo.Builder builder = new JobInfo.Builder(JOB_ALIVE, new ComponentName(context, AliveService.class));
				// require access to network
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
				// set the wait time from now on
				builder.setMinimumLatency(MINIMUM_LATENCY);
				// set the backoff time
				builder.setBackoffCriteria(INITIAL_BACKOFF, JobInfo.BACKOFF_POLICY_LINEAR);
	
				if (Application.debug) Log.d(TAG, "Scheduling job");
				
				// schedule the job
				JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				int result = scheduler.schedule(builder.build());
				
				if (Application.debug)	Log.d(TAG, result == JobScheduler.RESULT_SUCCESS ? "Job scheduled" : "Job schedule failed");
			} catch(Exception e)	{
				if (Application.debug)	e.printStackTrace();
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------
    // life-cycle
	//----------------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onStartJob(JobParameters params) {
		// Asking for a reschedule with linear backoff reruns the job after 1, then 2, then 3
		// minutes, growing by one minute per reschedule.
		jobFinished(params, true);
		return true;
	}
	
	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning true asks the scheduler to run the job again if the system stops it early.
		return true;
	}
}
