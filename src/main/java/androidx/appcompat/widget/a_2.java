package androidx.appcompat.widget;

import app.bluetooth2.Packet;

/**
 * The app's own frame and string helpers (shrinker-named; not androidx's class).
 */
public final class a_2 {
    private a_2() {
    }

    /** The flag byte of the frame's fixed header. */
    public static int a(Packet packet) {
        return packet.getHeader().getFixedHeader().getFlag();
    }

    public static StringBuilder b(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
