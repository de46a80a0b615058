/*
 * A WorkerMachine whose start, stop and message handlers all throw NullPointerException, so it can
 * never run; stop still calls the base onStopChecked before throwing.
 */
package app.bluetooth2;

import android.os.Message;

import com.draronex.diagnostic.common.WorkerMachine;

public final class DisabledCopyInstaller extends WorkerMachine {
    @Override
    public final void onStartChecked() {
        throw new NullPointerException();
    }

    @Override
    public final void onStopChecked() {
        super.onStopChecked();
        throw new NullPointerException();
    }

    @Override
    public final void processMessage(Message msg) {
        throw new NullPointerException();
    }
}
