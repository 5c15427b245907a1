package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the host that loads this plug-in. Unity sets {@link #currentActivity}
 * to its activity before that activity's onCreate; whatever plays Unity's part here does the same.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
