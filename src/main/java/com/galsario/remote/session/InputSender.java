/*
 * Forwards keyboard and mouse input to the native layer through JNILib, using fixed event codes
 * and packing mouse coordinates two to an int; it holds no state.
 */
package com.galsario.remote.session;

import com.galsario.remote.JNILib;

public class InputSender {

    public void sendKeyDown(EventCode eventCode)
    {
        JNILib.nativeSendKeyboardEvent(1, eventCode.data, -1);
    }

    public void sendKeyUp(EventCode eventCode) {
        JNILib.nativeSendKeyboardEvent(2, eventCode.data, -1);
    }

    public void sendMousePosition(int x, int y)
    {
        // x goes into the low 16 bits, y into the high 16 bits of an int
        int packedX = x;
        int packedY = y;
        packedY <<= 16;
        packedY &= (~0xFFFF);
        // Only 16 bits of x are kept, so a negative x such as -1 becomes 0xFFFF instead of
        // spilling into y's half; x=300, y=200 packs to 0x00C8012C.
        packedX &= 0xFFFF;
        JNILib.nativeSendMouseEventX(11, 0, packedX | packedY);
    }

    public void sendMouseEvent(int event, long x, long y)
    {
        JNILib.nativeSendMouseEventX(event, x, y);
    }

    public void sendMouseWheel(int mouseCurrentX, int mouseCurrentY)
    {
        int packedX = mouseCurrentX;
        int packedY = mouseCurrentY;
        packedY = packedY << 16;
        packedY &= (~0xFFFF);
        packedX &= 0xFFFF;
        JNILib.nativeSendMouseEventX(138, packedX | packedY, 0);
    }
}
