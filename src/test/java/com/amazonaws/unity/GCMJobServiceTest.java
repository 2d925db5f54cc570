/*
 * Tests the job that turns a push's extras into a notification, along with the scheduling helpers
 * behind it. runJob schedules the extras as the receiver would and passes the pending job's extras
 * to onStartJob through a mocked JobParameters. It then waits for the service to report the job
 * finished, because the work runs off the calling thread. The static push, notifications and
 * assertPushNotification helpers are shared with GCMBroadcastReceiverTest, so both delivery paths
 * are checked against one expected notification.
 */
package com.amazonaws.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    /**
     * Job ids are expected relative to the package name's hash. schedule(id, ...) uses baseId +
     * id, and the one-argument schedule and cancel use baseId - 1.
     */
    private final int baseId = app.getPackageName().hashCode();

    static PersistableBundle push(String title, String message) {
        PersistableBundle extras = new PersistableBundle();
        // "krr" is the project value the receiver accepts.
        extras.putString("project", "krr");
        extras.putString("title", title);
        extras.putString("message", message);
        return extras;
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Checks the notification that a push with a message shows. */
    static void assertPushNotification(String title, String message) {
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
        // A push that names no icon is expected to get the m_icon drawable. This differs from
        // direct SetNotification calls with an empty or unknown icon name, which fall back to
        // app_icon.
        assertEquals(R.drawable.m_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("star_channel_id", notification.getChannelId());
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Schedules the push as the receiver does, then runs the pending job as the scheduler would. */
    private void runJob(PersistableBundle extras) throws InterruptedException {
        GCMJobService.schedule(app, extras);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // JobParameters is mocked with only getExtras stubbed, and that stub returns the extras
        // the scheduler actually stored.
        JobParameters params = mock(JobParameters.class);
        when(params.getExtras()).thenReturn(job.getExtras());
        GCMJobService service = Robolectric.buildService(GCMJobService.class).create().get();

        // true means the job goes on in the background and will call jobFinished, so the loop
        // waits for up to 5 s for that call.
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void jobShowsPushNotification() throws InterruptedException {
        runJob(push("Event", "Starts now"));
        assertPushNotification("Event", "Starts now");
    }

    @Test
    public void emptyTitleFallsBackToAppName() throws InterruptedException {
        // With an empty title, the notification is expected to use the app name "Unity Game".
        runJob(push("", "Starts now"));
        assertPushNotification("Unity Game", "Starts now");
    }

    @Test
    public void silentOrEmptyPushShowsNothing() throws InterruptedException {
        PersistableBundle silent = push("Event", "Starts now");
        // A "notification" extra of "1" marks the push as silent. The second run has an empty
        // message, and neither push may post anything.
        silent.putString("notification", "1");
        runJob(silent);
        runJob(push("Event", ""));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void emptyOrUnknownSmallIconFallsBackToAppIcon() {
        Intent tap = new Intent(app, MessagingUnityPlayerActivity.class);
        // Ids 1 and 2 are different so both notifications stay posted. One call uses an empty icon
        // name and the other an unknown one.
        NotificationUtils.SetNotification(app, tap, 1, "Event", "Starts now", "", "");
        NotificationUtils.SetNotification(app, tap, 2, "Event", "Starts now", "no_such_icon", "");
        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        }
    }

    @Test
    public void scheduleCancelAndCancelAll() {
        // A latency of 1000 and a window of 2000 should give a minimum latency of 1000 and a
        // maximum delay of 1000 + 2000 = 3000.
        GCMJobService.schedule(5, app, push("a", "b"), 1000, 2000);
        // A negative latency is expected to become 0, and a zero window to become the default
        // maximum delay of 30000.
        GCMJobService.schedule(7, app, push("a", "b"), -1, 0);
        GCMJobService.schedule(app, push("a", "b"));

        JobInfo five = scheduler.getPendingJob(baseId + 5);
        assertEquals(1000, five.getMinLatencyMillis());
        assertEquals(3000, five.getMaxExecutionDelayMillis());
        JobInfo seven = scheduler.getPendingJob(baseId + 7);
        assertEquals(0, seven.getMinLatencyMillis());
        assertEquals(30000, seven.getMaxExecutionDelayMillis());
        assertNotNull(scheduler.getPendingJob(baseId - 1));

        GCMJobService.cancel(5, app);
        assertNull(scheduler.getPendingJob(baseId + 5));
        // cancel(5) removes only that job, leaving the job for id 7 and the default one.
        assertEquals(2, scheduler.getAllPendingJobs().size());
        GCMJobService.cancel(app);
        assertNull(scheduler.getPendingJob(baseId - 1));
        GCMJobService.cancelAll(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
