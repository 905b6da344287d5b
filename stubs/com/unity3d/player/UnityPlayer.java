// Stand-in for Unity's UnityPlayer, which the engine hands to this plug-in and no registry serves.
// currentActivity is the activity that the game runs in; UnitySendMessage stands for Unity calling
// a C# method: it prints the message on one line and keeps it, in order, in messages.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Unity's UnityPlayer has no such list; it exists only in this stub.
     */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
