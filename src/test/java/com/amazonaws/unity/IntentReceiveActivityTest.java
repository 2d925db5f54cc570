/*
 * Opens links in IntentReceiveActivity and reads what it sends to Unity from the "UnityPlayer" log
 * tag. It also checks that, after a 10 ms delay, the activity starts CustomUnityPlayerActivity and
 * finishes itself.
 */
package com.amazonaws.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {

    /** Opens the link, lets the 10 ms hand-off run, and returns what Unity was sent. */
    private List<String> openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity activity = Robolectric.buildActivity(IntentReceiveActivity.class, view).create().get();
        // The log is read right after create and before the delay runs, so anything captured was
        // sent during onCreate.
        List<String> sent = ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(l -> l.msg).collect(Collectors.toList());

        // Nothing has started yet because the hand-off is posted with a delay; idling the main
        // looper for 10 ms then runs it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return sent;
    }

    @Test
    public void invitationLinkIsSentToUnityThenHandsOn() {
        // For an invitation link, the query "code=X1" is passed to InvitationReceiver.onCallBack;
        // other paths send nothing.
        assertEquals(List.of("InvitationReceiver.onCallBack(code=X1)"), openLink("abc://invitation?code=X1"));
    }

    @Test
    public void otherLinkOnlyHandsOn() {
        assertTrue(openLink("abc://news?id=3").isEmpty());
    }
}
