// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the engine ships: only what the
// plug-in calls. Messages to the game are written to android.util.Log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity's UnitySendMessage delivers the message to the named GameObject's method in the
        // scene. This stub only writes one log line.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
