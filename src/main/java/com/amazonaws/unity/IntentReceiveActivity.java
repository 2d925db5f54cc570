/*
 * Entry activity for URI launches: an invitation link's query is forwarded to Unity, then after a
 * short delay it opens CustomUnityPlayerActivity and finishes itself.
 */
package com.amazonaws.unity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IntentReceiveActivity extends Activity {

    private final String TAG = "IntentReceiveActivity";
    private static Activity mThisActivity = null;
    /**
     * The static handler reaches the activity only through mThisActivity and clears it after use,
     * so a later message with no new activity does nothing.
     */
    private static Handler mMoveActivityHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if(mThisActivity != null){
                Intent mainintent = new Intent(mThisActivity.getApplication(), CustomUnityPlayerActivity.class);
                mThisActivity.startActivity(mainintent);
                mThisActivity.finish();
                mThisActivity = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = this.getIntent().getData();
        if(uri.getHost() != null && uri.getHost().indexOf("invitation") != -1) {
            // 招待時
            UnityPlayer.UnitySendMessage("InvitationReceiver", "onCallBack", uri.getQuery());
        }

        mThisActivity = this;
        // The switch is posted 10 ms later instead of being made inside onCreate.
        mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
        Log.d(TAG, "***** IntentReceiveActivity onCreate");
    }

    /**
     * The empty body ignores the back key while the switch is pending.
     */
    @Override
    public void onBackPressed(){
    }
}
