/*
 * Reports an error condition as a notification and then ends the process. The error data comes
 * from an environment variable, or is built on demand after forceNotify(). start() calls init(),
 * which stores the application context, creates the default settings and checks for error data at
 * once; if there is none, a background ReportWaiter polls loadData() every second. reportAndExit()
 * asks the registered Callback (App, Mail or Web) for the Intent the notification opens, writes
 * the optional log file and logcat entry, posts the notification and exits. All state is static
 * and shared: the context, the settings objects, the callback, flagBits and the log options. The
 * settings fields stay null until initSettings() runs, so flag calls need init() first.
 */
package util001.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class ErrReport {

    /**
     * Stays null until setupErrorReportChannel() builds it from the class name and the importance.
     * After that it is reused as it is, so later changes to FLAG_HEADSUP do not change the channel
     * ID.
     */
    public static String CHANNEL_ID = null;
    /**
     * These bits are combined in the flags setting that showNotification() and exitProcess() test.
     * readSettingsFromEnv() also tests FLAG_NO_NOTIFICATION against flagBits, which is a separate
     * bit set parsed from the error data.
     */
    public static final int FLAG_OVERWRITE   = 0x00000001;
    public static final int FLAG_GROUP       = 0x00000002;
    public static final int FLAG_BIGTEXT     = 0x00000004;
    public static final int FLAG_HEADSUP     = 0x00000008;
    public static final int FLAG_NO_CLEAR    = 0x00000010;
    public static final int FLAG_NO_NOTIFICATION = 0x00010000;
    public static final int FLAG_NO_START_HOME   = 0x00020000;
    public static final int FLAG_LOGCAT          = 0x02000000;
    public static final int FLAG_DUMP_PUBLIDDIR  = 0x01000000;

    /**
     * These bits are ORed into fileMode. writeNotificationData() writes the same log text to each
     * location that is selected.
     */
    public static final int FILEMODE_SDCARD    = 0x00000001;
    public static final int FILEMODE_PUBLICDIR = 0x00000002;

    /**
     * showNotification() puts a 0 back to the alert icon before building the notification.
     */
    public static int smallIconId = android.R.drawable.ic_dialog_alert;
    /**
     * Copied into Notification.visibility on Lollipop and later; -1 is
     * Notification.VISIBILITY_SECRET.
     */
    public static int visibility = -1;

    /**
     * Volatile because the ReportWaiter thread reads it in exitProcess() while start() writes it
     * on the caller's thread.
     */
    private static volatile boolean started = false;
    private static boolean initialized = false;
    public static String className = null;
    private static Context appContext = null;

    private static StringSetting channelName;
    private static StringSetting title;
    private static StringSetting text;
    private static StringSetting bigText;
    private static NotificationIdSetting notificationId;
    private static IntSetting summaryId;
    private static IntSetting flags;

    private static String logFileName = null;
    private static int fileMode;
    private static boolean logcatEnabled = false;
    private static String logcatTag = null;
    /**
     * Set only by parseData() from record type 0x100. readSettingsFromEnv() uses it to pick the
     * callback and the log outputs, and bit 0x10000 makes the file writers log the target path.
     */
    private static int flagBits;

    /**
     * While this is null, every loadData() call reads the settings from the environment again.
     */
    private static Callback callback = null;

    /**
     * forceNotify() writes forcedType before forced. Because both are volatile, a thread that sees
     * forced as true also sees the new type.
     */
    private static volatile boolean forced    = false;
    private static volatile int     forcedType  = 1;

    /**
     * The returned Intent becomes the notification's content intent. If it is null, or the call
     * throws, the notification is posted with no tap action.
     */
    public interface Callback {
        public Intent createErrorReportIntent(Data data);
    }

    /**
     * Opens a given activity with the MAIN action and puts the report fields in the Intent as
     * extras.
     */
    public static class App implements Callback {
        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public String package_name = null;
        public String activity = null;

        public App(String package_name, String activity_name) {
            if (package_name == null || activity_name == null) throw new IllegalArgumentException();

            this.package_name = package_name;
            // A name that starts with '.' is taken relative to the package, so "com.ex" and
            // ".Main" give "com.ex.Main". An empty activity name throws from charAt(0).
            if (activity_name.charAt(0) != '.') {
                this.activity = activity_name;
            } else {
                this.activity = package_name + activity_name;
            }
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (package_name == null || activity == null) return null;

            Intent appIntent = new Intent();
            appIntent.setFlags(flags);
            appIntent.setAction("android.intent.action.MAIN");
            appIntent.setClassName(package_name, activity);
            ErrReport.appendLogExtra(data, appIntent);
            return appIntent;
        }
    }

    /**
     * Builds an ACTION_SENDTO Intent whose body is the plain-text report from convertLogText().
     */
    public static class Mail implements Callback {
        public int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public Uri         uri = null;
        public String[]    addresses = null;
        public String      subject = null;

        public Mail(Uri uri, String subject) {
            if (uri == null) throw new IllegalArgumentException();

            this.uri = uri;
            this.subject = subject == null ? "ErrorReport" : subject;
        }

        public Mail(String mailAddress, String subject) {
            if (mailAddress == null) throw new IllegalArgumentException();

            // With this constructor the URI is a bare "mailto:", and the address goes in as the
            // single EXTRA_EMAIL entry.
            uri = Uri.parse("mailto:");
            if (addresses == null) addresses = new String[1];
            addresses[0] = mailAddress;
            this.subject = subject == null ? "ErrorReport" : subject;
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (uri == null) return null;

            Intent mailIntent = new Intent();
            mailIntent.setFlags(flags);
            mailIntent.setAction(Intent.ACTION_SENDTO);
            mailIntent.setData(uri);
            String logText = ErrReport.convertLogText(data);
            if (addresses != null) mailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            if (subject != null) mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (logText != null) mailIntent.putExtra(Intent.EXTRA_TEXT, logText);
            return mailIntent;
        }
    }

    public static class Web implements Callback {
        /**
         * This field is static, so changing it affects every Web instance.
         */
        public static int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        public Uri uri = null;

        public Web(Uri uri) {
            if (uri == null) throw new IllegalArgumentException();
            this.uri = uri;
        }

        public Web(String url) {
            if (url == null) throw new IllegalArgumentException();
            uri = Uri.parse(url);
        }

        @Override
        public Intent createErrorReportIntent(Data data) {
            if (uri == null) return null;

            Intent webIntent = new Intent();
            webIntent.setFlags(flags);
            webIntent.setAction(Intent.ACTION_VIEW);
            // The report fields are added to the URI as query parameters, so the opened page
            // receives them in the URL.
            webIntent.setData(ErrReport.appendLogQueryParameter(data, uri));
            return webIntent;
        }
    }

    /**
     * A value with up to three sources tried in order: an explicit assignment, a string resource
     * named by resourceName, then the subclass default from resolve(). The one-element fetched
     * array is an out-flag that each step sets when it produced the value.
     */
    private static abstract class StringSetting {
        private String value = null;
        private boolean explicitlySet = false;
        private String resourceName = null;

        StringSetting() {}

        /**
         * If the title was never assigned, fromExplicit leaves fetched false, fromResource finds
         * no resource name, and TitleSetting.resolve() returns "ErrorReport". After set(null),
         * null is returned, because the explicit step still counts as fetched.
         */
        public String get() {
            boolean[] fetched = {false};
            String result = fetched[0] ? null : fromExplicit(fetched);
            result = fetched[0] ? result : fromResource(fetched);
            return fetched[0] ? result : resolve(fetched);
        }

        /**
         * Marks the value as explicit even when it is null, so a null assignment overrides the
         * default.
         */
        public String set(String value) {
            explicitlySet = true;
            this.value = value;
            return this.value;
        }

        public abstract String resolve(boolean[] fetched);

        public String assign(String value) { return set(value); }

        public String fromExplicit(boolean[] fetched) {
            fetched[0] = explicitlySet;
            return value;
        }

        /**
         * getIdentifier returns 0 when the package has no string resource with that name; fetched
         * then stays false and the default is used.
         */
        public String fromResource(boolean[] fetched) {
            String result = null;
            String resName = resourceName;
            if (resName != null) {
                Context context = getApplicationContext();
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                int resid = resources.getIdentifier(resName, "string", packageName);
                if (resid != 0) {
                    result = resources.getString(resid);
                    fetched[0] = true;
                }
            }
            return result;
        }
    }

    /**
     * Same three-step lookup as StringSetting, for ints and integer resources.
     */
    private static abstract class IntSetting {
        private int value = 0;
        private boolean explicitlySet = false;
        private String resourceName = null;

        IntSetting() {}

        /**
         * An explicit 0 counts as a value. After resetFlags(), get() returns 0 rather than the
         * FlagsSetting default.
         */
        public int get() {
            boolean[] fetched = {false};
            int result = fetched[0] ? 0 : fromExplicit(fetched);
            result = fetched[0] ? result : fromResource(fetched);
            return fetched[0] ? result : resolve(fetched);
        }

        public int set(int value) {
            explicitlySet = true;
            this.value = value;
            return this.value;
        }

        public abstract int resolve(boolean[] fetched);

        public int assign(int value) { return set(value); }

        public int fromExplicit(boolean[] fetched) {
            fetched[0] = explicitlySet;
            return value;
        }

        /**
         * An unknown resource name leaves fetched false, so resolve() supplies the default.
         */
        public int fromResource(boolean[] fetched) {
            int result = 0;
            String resName = resourceName;
            if (resName != null) {
                Context context = getApplicationContext();
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                int resid = resources.getIdentifier(resName, "integer", packageName);
                if (resid != 0) {
                    result = resources.getInteger(resid);
                    fetched[0] = true;
                }
                else {
                    result = 0;
                }
            }
            return result;
        }
    }

    private static class ChannelName extends StringSetting {
        public String resolve(boolean[] fetched) {
            fetched[0] = true;
            return "ErrorReport";
        }
    }

    private static class SummaryIdSetting extends IntSetting {
        public int resolve(boolean[] fetched) {
            fetched[0] = true;
            return 1282369358;
        }
    }

    /**
     * With overwrite, every report uses the same ID, so a new report replaces the previous one.
     * Otherwise the ID is a random UUID hash plus one, shifted right by one. For example, a hash
     * of 9 gives 5, and every result lies between -2^30 and 2^30-1.
     */
    private static class NotificationIdSetting extends IntSetting {
        public int getId(boolean overwrite) {
            return overwrite ? get() : ((UUID.randomUUID().hashCode() + 1) >> 1);
        }

        public int resolve(boolean[] fetched) {
            fetched[0] = true;
            return 1282369358;
        }
    }

    /**
     * Leaves fetched false and returns null. showNotification() then uses the normal text for the
     * expanded view.
     */
    private static class BigTextSetting extends StringSetting {
        public String resolve(boolean[] fetched) { return null; }
    }

    /**
     * Picks the message from the default locale's language at the time get() is called, not when
     * the setting was created.
     */
    private static class TextSetting extends StringSetting {
        public String resolve(boolean[] fetched) {
            String msg;
            if (Locale.getDefault().getLanguage().equals("ja")) {
                msg = "アプリを停止しました。タップしてエラーレポートを表示します。";
            }
            else {
                msg = "Application has stopped. Tap to view error report.";
            }
            fetched[0] = true;
            return msg;
        }
    }

    private static class TitleSetting extends StringSetting {
        public String resolve(boolean[] fetched) {
            fetched[0] = true;
            return "ErrorReport";
        }
    }

    /**
     * The default flags are overwrite, big text and heads-up, which is 0x0D.
     */
    private static class FlagsSetting extends IntSetting {
        public int resolve(boolean[] fetched) {
            int flags = FLAG_OVERWRITE | FLAG_BIGTEXT | FLAG_HEADSUP;
            fetched[0] = true;
            return flags;
        }
    }

    /**
     * Polls once a second until loadData() returns data, then reports, which ends the process. An
     * interrupt only cuts one sleep short; the loop keeps going.
     */
    private static class ReportWaiter implements Runnable {
        public void run() {
            for (;;) try {
                ErrReport.Data data = ErrReport.loadData();
                if (data != null) {
                    ErrReport.reportAndExit(data);
                    break;
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * errors holds count entries. appendLogText() reads exactly indices 0 to 6.
     */
    public static class Data {
        long    time;
        int     errorCode;
        int     count;
        String[] errors;
        String  packageName;
        String  manufacturer;
        String  model;
        String  version;
        String  fingerprint;
    }

    /**
     * Stores this process's PID in the environment variable "<className>.START". start() ignores
     * the returned result.
     */
    private static boolean markStarted() {
        boolean marked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                marked = true;
                Os.setenv(getClassName() + ".START", String.valueOf(android.os.Process.myPid()), true);
            } catch (Exception e) {
                e.printStackTrace();
                marked = false;
            }
        }
        return marked;
    }

    /**
     * ORs the bits into the current value. For example, the default 0x0D plus FLAG_GROUP (0x02)
     * gives 0x0F, which is then stored as an explicit value.
     */
    @SuppressLint("NewApi")
    public static int setFlags(int bits) {
        bits = flags.get() | bits;
        return flags.assign(bits);
    }

    /**
     * Clears the given bits. For example, 0x0D without FLAG_HEADSUP (0x08) gives 0x05.
     */
    @SuppressLint("NewApi")
    public static int unsetFlags(int bits) {
        bits = flags.get() & (~bits);
        return flags.assign(bits);
    }

    public static int getFlags() {
        return flags.get();
    }

    public static int resetFlags() {
        return flags.assign(0);
    }

    /**
     * True only when every bit in the mask is set, so isSetFlags(0) is always true.
     */
    public static boolean isSetFlags(int bits) {
        return (flags.get() & bits) == bits;
    }

    /**
     * Below Lollipop this always returns false.
     * initialized is set before the null check, so after a null context throws, later calls still
     * return true without initializing. If error data is already present, this reports it and ends
     * the process.
     */
    public static boolean init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
        if (initialized) return true;
        initialized = true;
        if (context == null) throw new IllegalArgumentException();

        setApplicationContext(context);
        initSettings();
        Data data = loadData();
        if (data != null) {
            reportAndExit(data);
            return false;
        }
        return true;
   }

    /**
     * Runs at most once per process. The watcher thread is started only when init() succeeds.
     * started must be true before exitProcess() can signal the process on Q and later, so it is
     * set before init(), which reports and exits when error data is already present.
     */
    public static boolean start(Context context) {
        boolean result = true;
        if (!started) {
            started = true;
            if (init(context)) {
                ReportWaiter waiter = new ReportWaiter();
                Thread thread = new Thread(waiter);
                thread.start();
                // The PID marker is written only after the watcher thread is running.
                markStarted();
            }
            else {
                started = false;
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the synthetic report used by forceNotify(). The error code is the requested type, and
     * there are seven entries: a fixed first entry and six random groups of three 8-digit hex
     * words.
     */
    private static Data buildData(int errorCode) {
        Data data = new Data();
        // Stored in seconds; appendLogText() multiplies by 1000 again for formatting.
        data.time = System.currentTimeMillis() / 1000;
        data.errorCode = errorCode;
        data.count = 7;
        data.errors = new String[data.count];
        Random rand = new Random();
        for (int ii = 0; ii < data.count; ii++) {
            if (ii == 0) {
                data.errors[ii] = "000f4240-012C9985-00000000";
            }
            else {
                data.errors[ii] = String.format("%08x", rand.nextInt()) + "-" + String.format("%08x", rand.nextInt()) + "-" + String.format("%08x", rand.nextInt());
            }
        }
        data.packageName = ErrReport.getApplicationContext().getPackageName();
        data.manufacturer = Build.MANUFACTURER;
        data.model = Build.MODEL;
        data.version = Build.VERSION.RELEASE;
        data.fingerprint = Build.FINGERPRINT;
        return data;
    }

    /**
     * Reads records of the form "<type in hex>:<length in decimal>:<value>", each followed by
     * exactly one separator character that is skipped. For example, "3:1:1,4:4:abc\n," sets count
     * to 1 and the error text to "abc\n". Parsing stops when no further ':' is found, and unknown
     * types are ignored.
     */
    private static Data parseData(String str) {
        Data data = new Data();
        String errors_string = null;

        for (;;) {
            int len = str.length();
            if (len == 0) break;

            int pos = str.indexOf(':');
            if (pos < 0) break;

            String hex_string = str.substring(0, pos);
            str = str.substring(++pos);
            int type = Integer.parseInt(hex_string, 16);
            pos = str.indexOf(':');
            if (pos < 0) break;

            String len_string = str.substring(0, pos);
            str = str.substring(++pos);
            len = Integer.parseInt(len_string);
            if (len < 0) break;

            // The length counts characters. The value must be followed by one more character,
            // because substring(len + 1) runs even for the last record.
            String data_string = str.substring(0, len);
            str = str.substring(++len);
            switch (type) {
                case 1:
                    data.errorCode = Integer.parseInt(data_string);
                break;
                case 2:
                    data.time = Integer.parseInt(data_string);
                break;
                case 3:
                    data.count = Integer.parseInt(data_string);
                break;
                case 4:
                    errors_string = data_string;
                break;
                case 0x10:
                    data.packageName = data_string;
                break;
                case 0x11:
                    data.manufacturer = data_string;
                break;
                case 0x12:
                    data.model = data_string;
                    break;
                case 0x13:
                    data.version = data_string;
                break;
                case 0x14:
                    data.fingerprint = data_string;
                break;
                case 0x100:
                    // This sets the static flagBits as a side effect. loadData() parses the data
                    // before calling readSettingsFromEnv(), so these bits are already in place
                    // there.
                    flagBits = Integer.parseInt(data_string, 16);
                break;
            }
        }

        // The error text is split only after all records are read, so the count and error records
        // may come in any order. Each of the count entries must end with '\n'.
        data.errors = new String[data.count];
        for (int ii = 0; ii < data.count; ii++) {
            int pos = errors_string.indexOf('\n');
            data.errors[ii] = errors_string.substring(0, pos);
            errors_string = errors_string.substring(++pos);
        }
        return data;
    }

    /**
     * Adds the report fields, then error1 to errorN, in that order. The fingerprint is not
     * included.
     */
    public static Uri.Builder appendLogQueryParameter(Data data, Uri.Builder builder) {
        builder.appendQueryParameter("error_code", String.valueOf(data.errorCode));
        builder.appendQueryParameter("error_time", String.valueOf(data.time));
        builder.appendQueryParameter("package_name", data.packageName);
        builder.appendQueryParameter("manufacturer", data.manufacturer);
        builder.appendQueryParameter("model", data.model);
        builder.appendQueryParameter("version", data.version);
        for (int ii = 0; ii < data.count; ii++) {
            builder.appendQueryParameter("error" + (ii + 1), data.errors[ii]);
        }
        return builder;
    }

    public static Uri appendLogQueryParameter(Data data, Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        return appendLogQueryParameter(data, builder).build();
    }

    /**
     * error_time is stored as an int number of seconds; the error entries become extras named
     * error1 to errorN.
     */
    public static Intent appendLogExtra(Data data, Intent intent) {
        intent.putExtra("error_code", data.errorCode);
        intent.putExtra("error_time", (int) data.time);
        intent.putExtra("package_name", data.packageName);
        intent.putExtra("manufacturer", data.manufacturer);
        intent.putExtra("model", data.model);
        intent.putExtra("version", data.version);
        for (int ii = 0; ii < data.count; ii++) {
            intent.putExtra("error" + (ii + 1), data.errors[ii]);
        }
        return intent;
    }

    /**
     * Produces one field per line: the error code, the formatted time, the package, maker, model,
     * OS version and seven error entries. The SimpleDateFormat uses the default locale and time
     * zone.
     */
    public static String appendLogText(Data data, String str) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");

        str += "ErrorCode = " + data.errorCode + "\n";
        str += fmt.format(data.time * 1000) + "\n";
        str += data.packageName + "\n";
        str += data.manufacturer + "\n";
        str += data.model + "\n";
        str += data.version + "\n";
        // Exactly seven entries are written, so the Data must hold at least seven; any entries
        // after the seventh are left out.
        str += data.errors[0] + "\n";
        str += data.errors[1] + "\n";
        str += data.errors[2] + "\n";
        str += data.errors[3] + "\n";
        str += data.errors[4] + "\n";
        str += data.errors[5] + "\n";
        str += data.errors[6] + "\n";
        return str;
    }

    public static String convertLogText(Data data) {
        return appendLogText(data, "");
    }

    /**
     * Opens the file without append, so each write replaces the previous log. Closing the buffered
     * writer flushes the text; the file is closed on failure too.
     */
    public static boolean writeTextFile(File file, String text) {
        FileOutputStream fileStream = null;
        boolean append = false;

        try {
            fileStream = new FileOutputStream(file, append);

            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileStream, "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                bufferedWriter.write(text);
                bufferedWriter.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) try { fileStream.close(); } catch (Exception e) { }
        }

        return false;
    }

    public static boolean writeTextFile(String path, String text) {
        return writeTextFile(new File(path), text);
    }

    /**
     * Returns false when no log file name is set. When both modes are selected, both files are
     * written, and the result is true only if both succeed; for example, mode 3 with a failed SD
     * card write returns false.
     */
    public static boolean writeNotificationData(Data data) {
        boolean success = false;
        String filename = logFileName;
        if (filename != null) {
            success = true;
            if ((fileMode & FILEMODE_PUBLICDIR) != 0) {
                success = writePublicDirLogFile(filename, data);
            }
            if ((fileMode & FILEMODE_SDCARD) != 0) {
                if (!writeSDCardLogFile(filename, data)) success = false;
            }
        }
        return success;
    }

    /**
     * The tag is set up together with logcatEnabled in setupLogcatNotification().
     */
    public static void logcatNotificationData(Data data) {
        if (logcatEnabled) {
            Log.e(logcatTag, convertLogText(data));
        }
    }

    /**
     * Writes to the app-specific external Documents directory. Exceptions reach
     * showNotification(), which catches them so the notification and exit still happen.
     */
    public static boolean writePublicDirLogFile(String filename, Data data) {
        boolean success = false;
        if (filename != null) {
            Context context = getApplicationContext();
            if (context != null) {
                File f = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                String name = f.toString();
                if (name != null) {
                    String pathname = name + File.separator + filename;
                    // Bit 0x10000 of flagBits logs the full target path under logcatTag.
                    if ((flagBits & 0x10000) != 0) {
                        Log.e(logcatTag, pathname);
                    }
                    success = writeLogFile(pathname, data);
                }
            }
        }
        return success;
    }

    /**
     * Writes to the root of the shared external storage directory.
     */
    public static boolean writeSDCardLogFile(String filename, Data data) {
        boolean success = false;
        if (filename != null) {
            File f = Environment.getExternalStorageDirectory();
            String name = f.getPath();
            if (name != null) {
                String pathname = name + File.separator + filename;
                if ((flagBits & 0x10000) != 0) {
                    Log.e(logcatTag, pathname);
                }
                success = writeLogFile(pathname, data);
            }
        }
        return success;
    }

    public static boolean writeLogFile(String pathname, Data data) {
        return writeTextFile(pathname, convertLogText(data));
    }

    /**
     * Reads the variable "<className>.ERRORDATA"; an unset variable gives null, meaning there is
     * no error to report.
     */
    private static Data readDataFromEnv() {
        Data data = null;
        String data_string = System.getenv(getClassName() + ".ERRORDATA");
        if (data_string != null) {
            data = parseData(data_string);
        }
        return data;
    }

    /**
     * A forced report takes precedence over environment data. The data is read before the
     * settings, so that flagBits from the data can drive readSettingsFromEnv().
     */
    private static Data loadData() {
        Data data = null;
        if (forced) {
            data = buildData(forcedType);
        }
        else {
            data = readDataFromEnv();
            if (callback == null) readSettingsFromEnv();
        }
        return data;
    }

    /**
     * Creates fresh settings objects, which drops any earlier assignments. init() calls it only
     * once per process.
     */
    private static void initSettings() {
        flags = new FlagsSetting();
        title = new TitleSetting();
        text = new TextSetting();
        bigText = new BigTextSetting();
        notificationId = new NotificationIdSetting();
        summaryId = new SummaryIdSetting();
        channelName = new ChannelName();
    }

    /**
     * Reads "<className>.NOTIFICATION.*" variables. Unset or empty values are skipped. FLAGS is
     * hex and the IDs are decimal, so FLAGS "f" assigns 0x0F. A value of 0 is ignored, so the
     * default stays.
     */
    private static void readSettingsFromEnv() {
        String value_string = System.getenv(getClassName() + ".NOTIFICATION.FLAGS");
        if (value_string != null && value_string.length() != 0) {
            int value = Integer.parseInt(value_string, 16);
            if (value != 0) flags.assign(value);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.TITLE");
        if (value_string != null && value_string.length() != 0) {
            title.assign(value_string);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.TEXT");
        if (value_string != null && value_string.length() != 0) {
            text.assign(value_string);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.BIGTEXT");
        if (value_string != null && value_string.length() != 0) {
            bigText.assign(value_string);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.NOTIFICATIONID");
        if (value_string != null && value_string.length() != 0) {
            int value = Integer.parseInt(value_string);
            if (value != 0) notificationId.assign(value);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.SUMMARYID");
        if (value_string != null && value_string.length() != 0) {
            int value = Integer.parseInt(value_string);
            if (value != 0) summaryId.assign(value);
        }

        value_string = System.getenv(getClassName() + ".NOTIFICATION.CHANNELNAME");
        if (value_string != null && value_string.length() != 0) {
            channelName.assign(value_string);
        }

        // At most one callback is set up: mail wins over web, and web over app. Once one is
        // registered, loadData() stops calling this method.
        if ((flagBits & 1) != 0) {
            String address = System.getenv(getClassName() + ".MAIL.ADDRESS");
            String subject = System.getenv(getClassName() + ".MAIL.SUBJECT");
            ErrReport.setupMailNotification(address, subject);
        }
        else if ((flagBits & 2) != 0) {
            String address = System.getenv(getClassName() + ".WEB.ADDRESS");
            ErrReport.setupWebNotification(address);
        }
        else if ((flagBits & 4) != 0) {
            String package_name = System.getenv(getClassName() + ".APP.PACKAGENAME");
            String activity = System.getenv(getClassName() + ".APP.ACTIVITY");
            ErrReport.setupAppNotification(package_name, activity);
        }

        // flagBits 0x100 selects the SD card and 0x200 the app's public directory. The file name
        // comes from "<className>.FILE.LOG_FILENAME".
        int mode = 0;
        if ((flagBits & 0x0100) != 0) mode |= FILEMODE_SDCARD;
        if ((flagBits & 0x0200) != 0) mode |= FILEMODE_PUBLICDIR;
        if (mode != 0) {
            String filename = System.getenv(getClassName() + ".FILE.LOG_FILENAME");
            ErrReport.setupFileNotification(filename, mode);
        }

        // This bit in flagBits turns on logcat output tagged with the package name. It does not
        // set FLAG_NO_NOTIFICATION in the flags setting.
        if ((flagBits & FLAG_NO_NOTIFICATION) != 0) {
            ErrReport.setupLogcatNotification(null);
        }

    }

    public static void registerCallback(Callback callback) {
        ErrReport.callback = callback;
    }

    public static void cancelCallback() {
        ErrReport.callback = null;
    }

    public static void forceNotify() {
        forceNotify(1);
    }

    /**
     * Takes effect at the next loadData() call, which is within about a second on the watcher
     * thread.
     */
    public static void forceNotify(int type) {
        forcedType = type;
        forced = true;
    }

    /**
     * Brings the launcher to the front before the process exits.
     */
    private static void goToHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Context context = getApplicationContext();
        context.startActivity(intent);
    }

    /**
     * On Q and later, a process started through start() kills itself with SIGKILL. Below Q, it
     * optionally shows the home screen and then calls System.exit(0).
     */
    private static void exitProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (started) {
                int pid = android.os.Process.myPid();
                android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
            }
            else {
                // On Q and later without start(), for example after calling init() alone, this
                // exception propagates to the caller.
                throw new RuntimeException();
            }
        }
        else {
            if (!isSetFlags(FLAG_NO_START_HOME)) {
                goToHome();
            }
            System.exit(0);
        }
    }

    /**
     * Any exception thrown by the callback is printed and turned into a null Intent, so the
     * notification is still posted.
     */
    private static Intent createCallbackIntent(Data data) {
        Intent appIntent = null;
        try {
            if (callback != null) {
                appIntent = callback.createErrorReportIntent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appIntent;
    }

    /**
     * The Intent has to exist before the notification, which uses it as its content intent.
     * System.exit(1) runs only if exitProcess() returns.
     */
    private static void reportAndExit(Data data) {
        Intent appIntent = createCallbackIntent(data);
        showNotification(data, appIntent);
        exitProcess();
        System.exit(1);
    }

    /**
     * The channel ID includes the importance. With heads-up on an N_MR1 or later device it ends in
     * "IMPORTANCE_4" (IMPORTANCE_HIGH), and without heads-up in "IMPORTANCE_3". The channel is
     * registered only on O and later; below that, null is returned.
     */
    @SuppressLint("NewApi")
    public static NotificationChannel setupErrorReportChannel() {
        NotificationChannel channel = null;
        Context context = getApplicationContext();
        if (context != null) {
            boolean headsUp = isSetFlags(FLAG_HEADSUP);
            int importance = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                if (headsUp) {
                    importance = NotificationManager.IMPORTANCE_HIGH;
                }
            }
            else {
                importance = NotificationManager.IMPORTANCE_NONE;
            }
            if (ErrReport.CHANNEL_ID == null) {
                ErrReport.CHANNEL_ID = getClassName() + ".CHANNEL_ID.IMPORTANCE_" + importance;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = channelName.get();
                channel = new NotificationChannel(ErrReport.CHANNEL_ID, name, importance);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }
            else {
                channel = null;
            }
        }
        return channel;
    }

    @SuppressLint("NewApi")
    private static void showNotification(Data data, Intent appIntent) {
        try {
            boolean overwrite = false;
            boolean group = false;
            boolean bigtext = false;
            boolean headsUp = false;
            boolean noClear = false;
            writeNotificationData(data);
            logcatNotificationData(data);
            if (!isSetFlags(FLAG_NO_NOTIFICATION)) {
                Context context = getApplicationContext();
                group = isSetFlags(FLAG_GROUP);
                bigtext = isSetFlags(FLAG_BIGTEXT);
                overwrite = isSetFlags(FLAG_OVERWRITE);
                headsUp = isSetFlags(FLAG_HEADSUP);
                noClear = isSetFlags(FLAG_NO_CLEAR);
                group = overwrite ? false : group;  // no group summary when overwriting
                if (smallIconId == 0) smallIconId = android.R.drawable.ic_dialog_alert;

                setupErrorReportChannel();

                String group_key = getClassName() + ".GROUP_KEY";
                Notification.Builder builder = null;
                // On N and later, a group summary with the title only is posted under summaryId
                // before the report itself.
                if (group && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder = new Notification.Builder(context, CHANNEL_ID);
                    }
                    else {
                        builder = new Notification.Builder(context);
                    }
                    builder.setSmallIcon(smallIconId);
                    builder.setAutoCancel(true);
                    String msg = title.get();
                    if (msg != null) {
                        builder.setContentTitle(msg);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        builder.setGroupSummary(true);
                        builder.setGroup(group_key);
                    }
                    Notification notification = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification = builder.build();
                    }
                    else {
                        notification = builder.getNotification();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notification.visibility = ErrReport.visibility;
                    }
                    if (noClear) {
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                    }
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(summaryId.get(), notification);
                }

                // The report notification is built separately from the summary; its ID is chosen
                // by notificationId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(context, CHANNEL_ID);
                }
                else {
                    builder = new Notification.Builder(context);
                }

                builder.setSmallIcon(smallIconId);
                builder.setAutoCancel(true);
                String titleMsg = title.get();
                if (titleMsg != null) {
                    builder.setContentTitle(titleMsg);
                }
                String msg = text.get();
                if (msg != null) {
                    builder.setContentText(msg);
                }
                PendingIntent appPendingIntent = null;
                if (appIntent != null) {
                    appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (appPendingIntent != null) {
                    builder.setContentIntent(appPendingIntent);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigtext) {
                    // If no big text was set, the normal text is shown in the expanded view.
                    msg = bigText.get();
                    if (msg == null) msg = text.get();
                    Notification.BigTextStyle style = new Notification.BigTextStyle();
                    if (titleMsg != null) style.setBigContentTitle(titleMsg);
                    style.bigText(msg);
                    builder.setStyle(style);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // The report joins the same group key as the summary, so the two are bundled.
                    builder.setGroup(group_key);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setShowWhen(true);
                }
                builder.setWhen(System.currentTimeMillis());

                // Before O, heads-up display comes from priority; on O and later, the channel
                // importance set in setupErrorReportChannel() controls it.
                if (headsUp && Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);  // no sound
                }

                Notification notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.build();
                }
                else {
                    notification = builder.getNotification();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.visibility = ErrReport.visibility;
                }
                if (noClear) {
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
                int id = notificationId.getId(overwrite);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(id, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is the prefix for every environment variable, the channel ID and the group key.
     * className is public, so a value set before first use changes that prefix.
     */
    public static String getClassName() {
        if (className == null) {
            className = "util001.notification.ErrReport";
        }
        return className;
    }

    public static void setupMailNotification(String address, String subject) {
        ErrReport.registerCallback(new ErrReport.Mail(address, subject));
    }

    public static void setupMailNotification(Uri uri, String subject) {
        ErrReport.registerCallback(new ErrReport.Mail(uri, subject));
    }

    public static void setupWebNotification(String url) {
        ErrReport.registerCallback(new ErrReport.Web(url));
    }

    public static void setupWebNotification(Uri uri) {
        ErrReport.registerCallback(new ErrReport.Web(uri));
    }

    public static void setupAppNotification(String package_name, String activity_name) {
        ErrReport.registerCallback(new ErrReport.App(package_name, activity_name));
    }

    /**
     * mode is a FILEMODE_* bit set; a null name turns file output off in writeNotificationData().
     */
    public static void setupFileNotification(String logfileName, int mode) {
        ErrReport.logFileName = logfileName;
        ErrReport.fileMode = mode;
    }

    /**
     * A null tag falls back to the package name, which requires the application context to be set
     * already.
     */
    public static void setupLogcatNotification(String tag) {
        logcatEnabled = true;
        logcatTag = tag != null ? tag : getApplicationContext().getPackageName();
    }

    public static Context getApplicationContext() { return appContext; }

    public static void setApplicationContext(Context context) {
        appContext = context;
    }

}
