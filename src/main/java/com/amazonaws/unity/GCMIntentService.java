package com.amazonaws.unity;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * <p>Below API 26 GCMBroadcastReceiver hands the push here under a wake lock: the push is shown as
 * GCMJobService shows a job's, then the lock is released.
 */
public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GCMJobService.registNotification(this, intent.getExtras());
        // Release only after the notification is posted; released earlier, the device may sleep
        // before it shows.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
