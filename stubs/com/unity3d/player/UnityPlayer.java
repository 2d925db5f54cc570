// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): no game runs; each call is written to
// the log under the tag "UnityPlayer", so what the plug-in hands to Unity can be seen.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public void resume() {
        Log.d(TAG, "resume");
    }

    /**
     * Only logs; Unity's version delivers to a scene object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
