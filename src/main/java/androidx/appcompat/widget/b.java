package androidx.appcompat.widget;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;

import java.util.Date;

/**
 * The app's own helper (shrinker-named; not androidx's class): stamps a DAVM parameter with the
 * current time before it is sent.
 */
public final class b {
    private b() {
    }

    public static void b(DAVMParameter parameter) {
        parameter.setMessageTime(new Date());
    }
}
