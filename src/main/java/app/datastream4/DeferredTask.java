/*
 * Runnable that dispatches on kind: kind 0 casts target to StartPageHelper and shows its page, any
 * other kind passes target as a String to BluetoothComm.runReadTask, so target's type must match
 * kind.
 */
package app.datastream4;

import com.ralmezo.platform.BluetoothComm;

public final class DeferredTask implements Runnable {
    public final Object target;
    public final int kind;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final StartPageHelper startPageHelper = (StartPageHelper) this.target;
                startPageHelper.showPage(startPageHelper.page);
                return;
            default:
                BluetoothComm.runReadTask((String) this.target);
        }
    }
}
