/*
 * Checks that an ERRORDATA record already set when start runs is reported at once. start then ends
 * the process instead of returning.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrReportStartTest {

    @Test
    public void errorDataPresentAtStartIsReportedAndExits() throws Exception {
        ReportHarness.setEnv("util001.notification.ErrReport.ERRORDATA", ReportHarness.record(""));
        // Only the exit is trapped; init is not called first, and start alone must still post the
        // report.
        ReportHarness.trapExit();
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> ErrReport.start(RuntimeEnvironment.getApplication()));
        assertEquals(1, ReportHarness.awaitExit());
        // The trapped exit throws out of start(), as the process would have ended there.
        assertTrue(thrown instanceof SecurityException);
        // The notification is posted before the exit is attempted.
        assertEquals(1, ReportHarness.notifications().size());
    }
}
