// Stand-in for Unity's UnityPlayer: instead of calling the game's scripts,
// UnitySendMessage logs each message under the tag "Unity" as "<gameObject>.<methodName>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
