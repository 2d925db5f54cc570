// Stand-in for Firebase's Unity activity, which no registry serves: the Unity player activity that a
// push notification opens.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
