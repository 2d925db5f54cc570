/*
 * Filters incoming push broadcasts by their project extra and hands the matching ones on for
 * notification. Below Android O the same intent is retargeted at GCMIntentService and started as a
 * wakeful service. From O on, extras with persistable types are copied into a PersistableBundle
 * and scheduled through GCMJobService, which builds the notification on a worker thread. Both
 * paths end by setting the broadcast result to RESULT_OK.
 */
package com.amazonaws.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * <p>ペイロードを取得して通知を行う。
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    private static final String PROJECT_NAME = "krr";
    private static final String PROJECT = "project";

    @Override
    public void onReceive(Context context,  Intent intent) {
        Bundle bundle = intent.getExtras();
        // 他サービスのプッシュとの識別
        if(!bundle.containsKey(PROJECT)) {
            Log.d(TAG, "Ignore kirara push notification. not key.");
            return;
        }
        String project = bundle.getString(PROJECT);
        // Only an exact, case-sensitive match with PROJECT_NAME goes on.
        if(!project.equals(PROJECT_NAME)) {
            Log.d(TAG, "Ignore kirara push notification. not match.");
            return;
        }
        ComponentName comp = new ComponentName(context.getPackageName(),GCMIntentService.class.getName());
        // Android 26 以降は非同期処理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // setComponent returns the same intent, so the original extras reach the service
            // unchanged; startWakefulService acquires a wake lock for that start.
            startWakefulService(context, intent.setComponent(comp));
        } else {
            PersistableBundle persistableBundle = new PersistableBundle();
            // Extras whose type fails isPersistable are skipped one by one rather than failing the
            // whole push.
            for(String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if(!isPersistable(value)) {
                    continue;
                }
                putIntoBundle(persistableBundle, key, value);
            }
            // Android Job Scheduler利用
            GCMJobService.schedule(context, persistableBundle);
        }
        setResultCode(Activity.RESULT_OK);

    }

    /**
     * Accepts null, PersistableBundle, String and the boxed Boolean, Double, Integer and Long
     * types and their arrays; any other type is left out of the job extras.
     */
    private boolean isPersistable(Object value) {
        return value == null || value instanceof PersistableBundle ||
                value instanceof String || value instanceof String[] ||
                value instanceof Boolean || value instanceof Boolean[] ||
                value instanceof Double || value instanceof Double[] ||
                value instanceof Integer || value instanceof Integer[] ||
                value instanceof Long || value instanceof Long[];
    }

    /**
     * Checks run in order and the first match picks the typed put, so a String value, for example,
     * ends up in putString. A nested PersistableBundle needs the target to be a PersistableBundle,
     * because of the cast.
     */
    private static void putIntoBundle(BaseBundle bundle,
                                      String key,
                                      Object value) throws IllegalArgumentException {

        // Null carries no type to choose a put method from, so it is rejected with an exception,
        // like any type not listed.
        if (value == null) {
            throw new IllegalArgumentException("Unable to determine type of null values");
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof int[]) {
            bundle.putIntArray(key, (int[])value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof long[]) {
            bundle.putLongArray(key, (long[])value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof double[]) {
            bundle.putDoubleArray(key, (double[])value);
        } else if (value instanceof String) {
            bundle.putString(key, (String)value);
        } else if (value instanceof String[]) {
            bundle.putStringArray(key, (String[])value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof boolean[]) {
            bundle.putBooleanArray(key, (boolean[])value);

        } else if (value instanceof PersistableBundle) {
            ((PersistableBundle)bundle).putPersistableBundle(key, (PersistableBundle)value);

        } else {
            throw new IllegalArgumentException("Objects of type " + value.getClass().getSimpleName()
                    + " can not be put into a " + BaseBundle.class.getSimpleName());
        }
    }
}
