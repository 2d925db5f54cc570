/*
 * Checks that FLAG_NO_NOTIFICATION suppresses only the notification. The file and logcat targets
 * still receive the report, and the process still exits with status 1.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ErrReportNoNotificationTest {

    @Test
    public void noNotificationFlagStillWritesFileAndLogcat() throws Exception {
        Application app = ReportHarness.init();
        ErrReport.setFlags(ErrReport.FLAG_NO_NOTIFICATION);
        ErrReport.setupFileNotification("quiet.log", ErrReport.FILEMODE_SDCARD);
        // With a null tag, the log is expected under the package name instead.
        ErrReport.setupLogcatNotification(null);
        assertTrue(ErrReport.start(app));
        ErrReport.forceNotify(3);
        assertEquals(1, ReportHarness.awaitExit());

        assertTrue(ReportHarness.notifications().isEmpty());
        // FILEMODE_SDCARD alone writes the file to the external storage root.
        String log = Files.readString(new File(Environment.getExternalStorageDirectory(), "quiet.log").toPath());
        assertTrue(log.startsWith("ErrorCode = 3\n"));
        assertEquals(log, ShadowLog.getLogsForTag(app.getPackageName()).get(0).msg);
    }
}
