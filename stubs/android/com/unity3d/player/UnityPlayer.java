/*
 * Stand-in for the Unity player (the Unity engine is not part of this project): it keeps every
 * event that it is given and accepts it.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public final List<KeyEvent> injectedEvents = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
    }

    /**
     * Only records the event and returns true, where Unity's player passes it to the engine's
     * input.
     */
    public boolean injectEvent(KeyEvent event) {
        injectedEvents.add(event);
        return true;
    }
}
