package util001.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test help for ErrReport, whose report ends the process: traps that exit, and sets the environment
 * variables that its watcher reads (the JVM reads its environment once, so they go into its map)
 * and the error records that it parses.
 */
final class ReportHarness {
    /**
     * Never reset: after the first exit, awaitExit returns at once with the latest status.
     */
    private static final CountDownLatch exited = new CountDownLatch(1);
    /**
     * Written on the exiting thread and read on the test thread.
     */
    private static volatile int status;

    /** Traps the exit, then runs ErrReport.init as a caller does; returns the application. */
    static Application init() {
        trapExit();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ErrReport.init(app));
        return app;
    }

    static void trapExit() {
        // Needs a JVM that still allows a security manager to be set at run time.
        System.setSecurityManager(new SecurityManager() {
            // Every other check passes, so only exits are intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status = code;
                exited.countDown();
                // Throwing aborts System.exit on the calling thread, so the test JVM keeps
                // running.
                throw new SecurityException("exit " + code);
            }
        });
    }

    /** Waits for the report's exit, then lets the JVM exit again; returns the exit status. */
    static int awaitExit() throws InterruptedException {
        try {
            assertTrue("the report did not end the process", exited.await(5, TimeUnit.SECONDS));
            return status;
        } finally {
            // Removed even on timeout, so the test runner can still exit the JVM.
            System.setSecurityManager(null);
        }
    }

    @SuppressWarnings("unchecked")
    static void setEnv(String name, String value) throws ReflectiveOperationException {
        // getenv gives an unmodifiable view; writing to its backing map needs reflective access to
        // java.util.
        Map<String, String> env = System.getenv();
        Field map = env.getClass().getDeclaredField("m");
        map.setAccessible(true);
        ((Map<String, String>) map.get(env)).put(name, value);
    }

    /** One field of an error record in parseData's format: type in hex, length, data, separator. */
    static String field(int type, String data) {
        // For example, field(1, "404") gives "1:3:404;" and field(0x100, "202") gives
        // "100:3:202;"; the length counts Java chars.
        return Integer.toHexString(type) + ":" + data.length() + ":" + data + ";";
    }

    /** A record with code 404, seven error lines e1..e7 and the given fields after them. */
    static String record(String more) {
        // Field 3 is "7", matching the seven lines of field 4; fields 0x10 to 0x13 become the
        // package line and the three lines after it.
        return field(1, "404") + field(2, "1700000000") + field(3, "7")
                + field(4, "e1\ne2\ne3\ne4\ne5\ne6\ne7\n") + field(0x10, "com.example.game")
                + field(0x11, "Acme") + field(0x12, "Z1") + field(0x13, "14") + more;
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
