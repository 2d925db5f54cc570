/*
 * Checks ErrReport's flag arithmetic after init, and that an app target is refused without a
 * package name.
 */
package util001.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrReportFlagsTest {

    @Before
    public void init() {
        assertTrue(ErrReport.init(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void flagsCombineAsWritten() {
        // Right after init, the flags are expected to be OVERWRITE | BIGTEXT | HEADSUP.
        assertEquals(ErrReport.FLAG_OVERWRITE | ErrReport.FLAG_BIGTEXT | ErrReport.FLAG_HEADSUP, ErrReport.getFlags());
        assertEquals(0, ErrReport.resetFlags());
        // setFlags ORs bits in and returns the new set. isSetFlags needs every given bit.
        // unsetFlags clears the given bits, so GROUP | NO_CLEAR less GROUP | OVERWRITE leaves
        // NO_CLEAR.
        assertEquals(ErrReport.FLAG_GROUP, ErrReport.setFlags(ErrReport.FLAG_GROUP));
        assertEquals(ErrReport.FLAG_GROUP | ErrReport.FLAG_NO_CLEAR, ErrReport.setFlags(ErrReport.FLAG_NO_CLEAR));
        assertTrue(ErrReport.isSetFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_NO_CLEAR));
        assertFalse(ErrReport.isSetFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_OVERWRITE));
        assertEquals(ErrReport.FLAG_NO_CLEAR, ErrReport.unsetFlags(ErrReport.FLAG_GROUP | ErrReport.FLAG_OVERWRITE));
        assertEquals(ErrReport.FLAG_NO_CLEAR, ErrReport.getFlags());
    }

    @Test
    public void appTargetNeedsPackageName() {
        assertThrows(IllegalArgumentException.class, () -> ErrReport.setupAppNotification(null, ".ReportActivity"));
    }
}
