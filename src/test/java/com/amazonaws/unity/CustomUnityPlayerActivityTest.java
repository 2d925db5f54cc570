/*
 * Checks that launching the player activity with a view link records the link's scheme in the
 * shared preferences and resumes the player, while a launch without a link stores nothing.
 */
package com.amazonaws.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {

    /**
     * Reads the preferences file named after the package, opened in private mode (0), which is
     * where the activity is expected to keep its counts.
     */
    private SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), 0);
    }

    @Test
    public void launchWithUriRecordsSchemeAndResumesPlayer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("abc://open"));
        Robolectric.buildActivity(CustomUnityPlayerActivity.class, intent).setup();

        // One launch with scheme "abc" should leave a count of 1 under the key "abc", since the
        // default of 0 would mean nothing was recorded.
        assertEquals(1, prefs().getInt("abc", 0));
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(l -> l.msg.equals("resume")));
    }

    @Test
    public void launchWithoutUriRecordsNothing() {
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();

        assertTrue(prefs().getAll().isEmpty());
    }
}
