// Stand-in for the Unity engine's UnityPlayer: the engine is not part of this project. It keeps the activity that
// Unity runs in and logs, under the tag "UnitySendMessage", each message that Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + " " + message);
    }
}
