// Stand-in for the Unity engine's player: UnitySendMessage hands a message to a game script; with no
// engine here it prints the message as one line on standard output.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + "." + method + "(" + message + ")");
    }
}
