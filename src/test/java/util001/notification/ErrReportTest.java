/*
 * Checks a forced report under the default flags with a mail target, a log file in two places and
 * a logcat tag. Nothing may show while no error has occurred. After forceNotify, one notification
 * opens a mail draft whose body is the full log, the same log is written to both files and to
 * logcat, and the process exits with status 1.
 */
package util001.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrReportTest {

    @Test
    public void forcedReportNotifiesWithMailTargetWritesLogsAndExits() throws Exception {
        Application app = ReportHarness.init();
        ErrReport.setupMailNotification("dev@example.com", "Crash");
        ErrReport.setupFileNotification("err.log", ErrReport.FILEMODE_SDCARD | ErrReport.FILEMODE_PUBLICDIR);
        ErrReport.setupLogcatNotification("ErrTest");
        assertTrue(ErrReport.start(app));
        // Waits over a second so the watcher runs at least once with no error, which must post
        // nothing.
        Thread.sleep(1200);
        assertTrue(ReportHarness.notifications().isEmpty());

        ErrReport.forceNotify(42);
        assertEquals(1, ReportHarness.awaitExit());

        List<Notification> shown = ReportHarness.notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        String text = "Application has stopped. Tap to view error report.";
        assertEquals("ErrorReport", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        // The default BIGTEXT flag makes the big text equal the short text, and HEADSUP selects
        // the importance-4 channel.
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("util001.notification.ErrReport.CHANNEL_ID.IMPORTANCE_4", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The mail target is a SENDTO draft to "mailto:" with the address array, the subject, and
        // the whole log as its text.
        assertEquals(Intent.ACTION_SENDTO, tap.getAction());
        assertEquals(Uri.parse("mailto:"), tap.getData());
        assertArrayEquals(new String[] {"dev@example.com"}, tap.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Crash", tap.getStringExtra(Intent.EXTRA_SUBJECT));
        String log = tap.getStringExtra(Intent.EXTRA_TEXT);
        String[] lines = log.split("\n");
        // The layout matches an environment record: the code, the time, the package, three more
        // lines, then the error lines starting at index 6.
        assertEquals(13, lines.length);
        assertEquals("ErrorCode = 42", lines[0]);
        assertEquals(app.getPackageName(), lines[2]);
        assertEquals("000f4240-012C9985-00000000", lines[6]);

        // FILEMODE_SDCARD | FILEMODE_PUBLICDIR writes the same log to the storage root and to the
        // app's Documents directory.
        File sdcard = new File(Environment.getExternalStorageDirectory(), "err.log");
        File documents = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "err.log");
        assertEquals(log, Files.readString(sdcard.toPath()));
        assertEquals(log, Files.readString(documents.toPath()));
        assertEquals(log, ShadowLog.getLogsForTag("ErrTest").get(0).msg);
    }
}
