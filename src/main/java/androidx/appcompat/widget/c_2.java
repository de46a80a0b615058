package androidx.appcompat.widget;

import app.bluetooth2.Packet;

/**
 * The app's own frame helper (shrinker-named; not androidx's class): writes the status/key code
 * into a frame's fixed header before the frame is sent back.
 */
public final class c_2 {
    private c_2() {
    }

    public static void c(Packet packet, int code) {
        packet.getHeader().getFixedHeader().setKey(code);
    }
}
