/*
 * Schedules, cancels and runs JobScheduler jobs that turn a push payload into a notification.
 * schedule stores the payload as the job extras. When the system starts the job, onStartJob runs a
 * GCMRunnable on a new thread, which calls registNotification and then jobFinished. Job ids are
 * the package name's hash plus a request code, so schedule and cancel must use the same code to
 * reach the same job.
 */
package com.amazonaws.unity;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.firebase.MessagingUnityPlayerActivity;

/**
 * <p>GCM受信時の非同期処理用クラス
 */
public class GCMJobService extends JobService {
    /** 通知処理利用 */
    private static final int NOTIFICATION_ID = 1;

    /**
     * JOBを登録します。
     * @param context 呼び出し元のコンテキスト
     * @param extras 実行時に渡す変数
     */
    public static void schedule(Context context, PersistableBundle extras) {
        // Request code -1 matches cancel(Context), and zero latency and deadline select the
        // defaults below.
        schedule(-1, context, extras,0, 0);
    }

    /**
     * JOBを登録します。
     * @param requestCode ID
     * @param context 呼び出し元のコンテキスト
     * @param extras 実行時に渡す変数
     * @param latency 遅延時間（ミリ秒）
     * @param deadline 実行期限時間（ミリ秒）
     */
    public static void schedule(int requestCode, Context context, PersistableBundle extras, long latency, long deadline) {

        // Non-positive values are normalised: latency becomes 0 and deadline 30000 ms. Via
        // schedule(context, extras) this gives minimum latency 0 and an override deadline of 0 +
        // 30000 = 30000 ms.
        if (latency <= 0) {
            latency = 0;
        }
        if (deadline <= 0) {
            deadline = 30000;
        }
        ComponentName componentName = new ComponentName(context, GCMJobService.class);
        // The deadline counts from the latency, so the job runs at most deadline ms after its
        // earliest start. Scheduling again with the same id replaces a pending job, so pushes sent
        // through schedule(context, extras) share one id.
        JobInfo.Builder builder = new JobInfo.Builder(getBaseJobId(context) + requestCode, componentName)
            .setExtras(extras)
            .setMinimumLatency(latency)
            .setOverrideDeadline(latency + deadline);

        JobInfo jobInfo = builder.build();

        // ジョブ登録コンテキストリソースを取得
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    /**
     * 実行キャンセル
     * @param context 呼び出し元のコンテキスト
     */
    public static void cancel(Context context) {
        cancel(-1, context);
    }

    /**
     * 実行キャンセル
     * @param requestCode ID
     * @param context 呼び出し元のコンテキスト
     */
    public static void cancel(int requestCode, Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(getBaseJobId(context) + requestCode);
    }

    /**
     * 全ての実行キャンセル
     * @param context 呼び出し元のコンテキスト
     */
    public static void cancelAll(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears every job this app has scheduled, whatever its id.
        jobScheduler.cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true tells the system the work goes on in the thread, which ends it with
        // jobFinished.
        new Thread(new GCMRunnable(params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Called when the system stops the job early; returning false asks for no reschedule.
        jobFinished(params, false);
        // リトライはしない
        return false;
    }

    /**
     * 通知を登録する（GCMIntentService からも呼ばれる）
     * @param context 呼び出し元のコンテキスト
     * @param extras ペイロード
     */
    static void registNotification(Context context, BaseBundle extras){
        boolean isSilent = false;
        String notification = extras.getString("notification");
        // notificationキーに値がある場合は通知しない
        if(!TextUtils.isEmpty(notification)) {
            isSilent = true;
        }

        if (!isSilent){
            String message = extras.getString("message");
            if(TextUtils.isEmpty(message)){
                return;
            }
            // インテント用意
            Intent notifyIntent = new Intent(context, MessagingUnityPlayerActivity.class);

            String title = extras.getString("title");
            String resourceName;
            int resourceID;
            String packageName;
            // A missing title falls back to the package's app_name string resource.
            if(TextUtils.isEmpty(title)){
                resourceName = "app_name";
                packageName = context.getPackageName();
                resourceID = context.getResources().getIdentifier(resourceName, "string", packageName);
                title = context.getString(resourceID);
            }

            int notificationId = extras.getInt("id", -1);
            // A missing id reads as -1, and any negative id becomes NOTIFICATION_ID, so such
            // pushes share id 1 and each replaces the last one shown.
            if(notificationId < 0){
                notificationId = NOTIFICATION_ID;
            }
            NotificationUtils.SetNotification(context, notifyIntent, notificationId, title, message, "m_icon", "true");
        }
    }

    /**
     * 非同期処理用クラス
     */
    private class GCMRunnable implements  Runnable{
        /** パラメータ */
        private JobParameters mParams;

        /**
         * コンストラクタ
         * @param params パラメータ
         */
        public GCMRunnable(JobParameters params){
            mParams = params;
        }

        @Override
        public void run() {
            registNotification(GCMJobService.this, mParams.getExtras());
            jobFinished(mParams, false);
        }
    }


    /**
     * ベースIDを取得します。
     * @param context 呼び出し元のコンテキスト
     * @return　ベースID
     */
    private static int getBaseJobId(final Context context) {
        // String.hashCode may be any int, negative included, and is stable for a given package
        // name.
        return context.getPackageName().hashCode();
    }
}
