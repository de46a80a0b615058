/*
 * Runnable that sets the keep-screen-on flag of the activity window's decor view. The requested
 * value applies unless the owner's diagnostic runner has a session whose task state is set; in
 * that case the screen is kept on whatever was requested.
 */
package app.diag;

import android.app.Activity;
import android.view.View;

import com.draronex.appcore.DiagnosticRunner;
import com.draronex.appcore.diagnosis.DiagnosisSession;

public final class KeepScreenOnTask implements Runnable {
    public final boolean keepOn;

    public final Activity activity;

    public final UsbCopyInstaller owner;


    @Override
    public void run() {
        boolean keep = keepOn;
        DiagnosticRunner runner = owner.appManager.diagnosticRunner;
        DiagnosisSession session;
        View decorView;
        // Short-circuiting assigns session only when runner is non-null, and reads taskState only
        // when session is non-null.
        if (runner != null && (session = runner.session) != null && session.taskState != null) {
            decorView = activity.getWindow().getDecorView();
            keep = true;
        } else {
            decorView = activity.getWindow().getDecorView();
        }
        decorView.setKeepScreenOn(keep);
    }

    public KeepScreenOnTask(UsbCopyInstaller owner, Activity activity, boolean keepOn) {
        this.owner = owner;
        this.activity = activity;
        this.keepOn = keepOn;
    }
}
