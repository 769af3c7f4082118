// Stand-in for the anti-cheat client's callback interface, as the game's activity implements it.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int hackCode, String proof);

        void OnLog(String logData);

        int SendPacket(byte[] data);
    }
}
