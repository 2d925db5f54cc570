/*
 * Checks that the watcher notices an error record placed in the ERRORDATA environment variable
 * after start has returned. It writes the report to logcat under the configured tag, posts one
 * notification with no tap target, and ends the process with status 1.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrReportEnvDataTest {

    @Test
    public void errorDataAppearingInEnvironmentIsReported() throws Exception {
        Application app = ReportHarness.init();
        ErrReport.setupLogcatNotification("ErrTest");
        assertTrue(ErrReport.start(app));

        ReportHarness.setEnv("util001.notification.ErrReport.ERRORDATA", ReportHarness.record(""));
        assertEquals(1, ReportHarness.awaitExit());

        // Field 2 holds seconds, and the report shows them as local time in this pattern, so the
        // expected line formats the same seconds × 1000.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(1700000000000L);
        // Thirteen lines are expected: the code, the time, the package, the values of fields 0x11
        // to 0x13, then the seven lines of field 4.
        assertEquals("ErrorCode = 404\n" + date + "\ncom.example.game\nAcme\nZ1\n14\ne1\ne2\ne3\ne4\ne5\ne6\ne7\n",
                ShadowLog.getLogsForTag("ErrTest").get(0).msg);
        List<Notification> shown = ReportHarness.notifications();
        assertEquals(1, shown.size());
        assertEquals("ErrorReport", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // No target was configured, so the notification has nothing to open.
        assertNull(shown.get(0).contentIntent);
    }
}
