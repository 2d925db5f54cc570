/*
 * Drives the push receiver through real ordered broadcasts of the RECEIVE action and checks what
 * it does with each one. At the default SDK level, a push from project "krr" becomes one job for
 * GCMJobService carrying its extras, and a later push replaces the pending job. Pushes with no
 * project or another project leave the broadcast cancelled. With SDK_INT lowered below 26, the
 * receiver starts GCMIntentService under a wake lock instead, and the service must show the same
 * notification as the job path and then release the lock.
 */
package com.amazonaws.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /** Delivers a push as Android does, an ordered broadcast, and returns its result code. */
    private int push(String project, String title, String message) {
        // The project extra is added only when it is non-null, so passing null tests a push that
        // has no project at all.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", title).putExtra("message", message);
        if (project != null) {
            intent.putExtra("project", project);
        }
        // Starts at Integer.MIN_VALUE so a final receiver that never ran cannot pass for a real
        // code. The broadcast's initial code is RESULT_CANCELED, so RESULT_OK can only come from
        // the receiver setting it.
        int[] result = {Integer.MIN_VALUE};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // Ordered broadcasts are delivered on the main looper, so idling it runs the receiver and
        // then the final result receiver before the code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void krrPushSchedulesJobWithItsExtras() {
        assertEquals(Activity.RESULT_OK, push("krr", "Event", "Starts now"));

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The job must target GCMJobService, and its extras below must be the push's own project,
        // title and message.
        assertEquals(GCMJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals("krr", jobs.get(0).getExtras().getString("project"));
        assertEquals("Event", jobs.get(0).getExtras().getString("title"));
        assertEquals("Starts now", jobs.get(0).getExtras().getString("message"));
    }

    @Test
    public void otherPushesAreIgnored() {
        assertEquals(Activity.RESULT_CANCELED, push(null, "Event", "Starts now"));
        assertEquals(Activity.RESULT_CANCELED, push("other", "Event", "Starts now"));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void laterPushReplacesPendingJob() {
        push("krr", "First", "one");
        // Both pushes schedule under the same job id, so the second replaces the first, leaving
        // one job whose message is "two".
        push("krr", "Second", "two");

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("two", jobs.get(0).getExtras().getString("message"));
    }

    @Test
    public void pushBelowApi26IsShownByIntentServiceUnderWakeLock() throws InterruptedException {
        // Lowers SDK_INT to 25 (N_MR1) so the receiver takes its pre-26 path. The finally block
        // restores a modern level so later tests in the same JVM are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertEquals(Activity.RESULT_OK, push("krr", "Event", "Starts now"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // This path schedules no job; the push is handed to a started service instead.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The receiver must still hold the wake lock at this point, because the service has not
        // yet run.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // onHandleIntent runs on the IntentService's worker thread, so the loop polls for up to
        // 500 × 10 ms = 5 s until the lock is released.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 500 && lock.isHeld(); i++) {
            Thread.sleep(10);
        }
        assertFalse(lock.isHeld());
        // Holds this path to the same notification checks as the job path.
        GCMJobServiceTest.assertPushNotification("Event", "Starts now");
    }
}
