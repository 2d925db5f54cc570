/*
 * Unity player activity that, when started by an intent whose data URI has a scheme, records that
 * scheme in the package-named shared preferences. It also resumes the Unity player on each resume.
 */
package com.amazonaws.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class CustomUnityPlayerActivity extends UnityPlayerActivity {

    private final String TAG = "Unity Native";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();
        if(getIntent() != null && getIntent().getData() != null && getIntent().getData().getScheme() != null) {

            // 起動時のスキームを記録
            String scheme = getIntent().getData().getScheme();
            // Mode 0 is private; the scheme itself is the key and 1 the value, so launches by two
            // different schemes leave two keys set.
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(scheme, 1);
            editor.commit();
            Log.d(TAG, "***** CustomUnityPlayerNativeActivity onCreate scheme : " + scheme);
        }
        Log.d(TAG, "***** CustomUnityPlayerNativeActivity onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
}
