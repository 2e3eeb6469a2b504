/*
 * Stand-in for the Unity engine's UnityPlayer, with just what the plug-in calls: the game's
 * activity, set by whoever plays Unity's part, and a message to a game object, written as one log
 * line.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
