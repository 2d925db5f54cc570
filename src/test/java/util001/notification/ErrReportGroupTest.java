/*
 * With FLAG_GROUP and FLAG_NO_CLEAR set but no FLAG_OVERWRITE, a forced report posts two
 * notifications: the report and a group summary in the same group. Both must be unclearable, and
 * the report must open the configured activity with the error data as extras.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrReportGroupTest {

    @Test
    public void groupWithoutOverwriteAddsStickySummaryAndAppTarget() throws Exception {
        Application app = ReportHarness.init();
        // The leading dot means the activity name is resolved against the package, so
        // com.example.reporter.ReportActivity is expected.
        ErrReport.setupAppNotification("com.example.reporter", ".ReportActivity");
        // Clears the default flags, OVERWRITE among them, before the two group flags are set.
        ErrReport.resetFlags();
        ErrReport.setFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_NO_CLEAR);
        assertTrue(ErrReport.start(app));
        ErrReport.forceNotify(7);
        assertEquals(1, ReportHarness.awaitExit());

        List<Notification> shown = ReportHarness.notifications();
        assertEquals(2, shown.size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary is looked up under its fixed notification id.
        Notification summary = shadowOf(manager).getNotification(1282369358);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The report is whichever of the two posted notifications is not the summary.
        Notification report = shown.get(0) == summary ? shown.get(1) : shown.get(0);
        assertEquals(summary.getGroup(), report.getGroup());
        assertEquals(0, report.flags & Notification.FLAG_GROUP_SUMMARY);
        for (Notification notification : shown) {
            assertNotEquals(0, notification.flags & Notification.FLAG_NO_CLEAR);
        }

        Intent tap = shadowOf(report.contentIntent).getSavedIntent();
        assertEquals("com.example.reporter.ReportActivity", tap.getComponent().getClassName());
        // The error code travels as an int extra, and error1 carries the forced report's first
        // error line.
        assertEquals(7, tap.getIntExtra("error_code", 0));
        assertEquals("000f4240-012C9985-00000000", tap.getStringExtra("error1"));
    }
}
