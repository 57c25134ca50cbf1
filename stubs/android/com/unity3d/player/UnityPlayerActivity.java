/*
 * Stand-in for the Unity player's activity (the Unity engine is not part of this project). It
 * only gives subclasses the mUnityPlayer that they pass input events to.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, the player is not set as the content view.
        mUnityPlayer = new UnityPlayer(this);
    }
}
