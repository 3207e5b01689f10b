package com.zennoria.soccer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;

import com.zennoria.soccer.util.AliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/**
 * The keep-alive job. Its entry points act on API 21 to 25 only, which Robolectric 4.18.1 cannot run on every
 * host (no native runtime for them on Linux Arm), so this checks what it does on the build's SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveServiceTest {

	@Test
	public void schedulesNothingOnCurrentAndroid() {
		Context context = RuntimeEnvironment.getApplication();
		AliveService.startService(context);
		AliveService.addJobAlive(context);

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
		AliveService.stopService(context);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void jobFinishesAtOnceAskingToRecur() {
		AliveService service = Robolectric.setupService(AliveService.class);

		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
		assertTrue(service.onStartJob(null));
		ShadowJobService job = (ShadowJobService) shadowOf(service);
		assertTrue(job.getIsJobFinished());
		assertTrue(job.getIsRescheduleNeeded());
		assertTrue(service.onStopJob(null));
	}
}
