/*
 * Checks settings given through environment variables under the ErrReport prefix before init. An
 * error record with a 0x100 flags field is then fed in, and the notification's title, text, flags,
 * channel, tap target and the log file must all follow those settings rather than the defaults.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrReportEnvSettingsTest {
    private static final String PREFIX = "util001.notification.ErrReport.";

    @Test
    public void environmentSettingsShapeReportAndChooseTarget() throws Exception {
        ReportHarness.setEnv(PREFIX + "NOTIFICATION.TITLE", "Game stopped");
        ReportHarness.setEnv(PREFIX + "NOTIFICATION.TEXT", "Tap to send the report");
        // This replaces the default flags. With it, the notification must carry FLAG_NO_CLEAR,
        // have no big text and use the importance-3 channel.
        ReportHarness.setEnv(PREFIX + "NOTIFICATION.FLAGS", "11");
        ReportHarness.setEnv(PREFIX + "MAIL.ADDRESS", "dev@example.com");
        ReportHarness.setEnv(PREFIX + "WEB.ADDRESS", "https://example.com/report");
        ReportHarness.setEnv(PREFIX + "FILE.LOG_FILENAME", "crash.txt");
        // The variables are set before init so that init sees them.
        Application app = ReportHarness.init();
        assertTrue(ErrReport.start(app));

        // Flag bits 0x202: the web target (bit 2, mail's bit 1 unset) and the Documents log file.
        ReportHarness.setEnv(PREFIX + "ERRORDATA", ReportHarness.record(ReportHarness.field(0x100, "202")));
        assertEquals(1, ReportHarness.awaitExit());

        List<Notification> shown = ReportHarness.notifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Game stopped", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to send the report", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals("util001.notification.ErrReport.CHANNEL_ID.IMPORTANCE_3", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // For the web target, the record's fields become query parameters. error_code comes from
        // field 1, error_time from field 2 in seconds, package_name from field 0x10, and one
        // errorN comes from each error line.
        Uri uri = tap.getData();
        assertEquals("example.com", uri.getHost());
        assertEquals("404", uri.getQueryParameter("error_code"));
        assertEquals("1700000000", uri.getQueryParameter("error_time"));
        assertEquals("com.example.game", uri.getQueryParameter("package_name"));
        assertEquals("e7", uri.getQueryParameter("error7"));

        // The record's flags send the log file to the app's Documents directory and not to the
        // storage root.
        File documents = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "crash.txt");
        assertTrue(Files.readString(documents.toPath()).startsWith("ErrorCode = 404\n"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "crash.txt").exists());
    }
}
