/*
 * Handles confirmation of the export dialog: stops the running CSV record, offers to rename the
 * file it produced, then puts the fragment's buttons back to the list layout.
 */
package app.datastream4;

import android.view.View;

import app.datastream3.PathConfirmDialog;
import app.datastream3.RenameDialog;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.ralmezo.SMARTBT.R;

import java.io.File;

public final class ExportStartListener implements PathConfirmDialog.ConfirmListener {
    public final DataStreamFragment fragment;

    @Override
    public final void onConfirm() {
        final DataStreamFragment fragment = this.fragment;
        View view = fragment.findView(R.id.btn_export_data);
        // path stays empty unless a record was running, and File("") does not exist, so the rename
        // dialog only appears for a record that was just stopped.
        String path = "";
        if (fragment.getActivity() != null) {
            if (fragment.recording) {
                fragment.recording = false;
                // Stopping the timer and zeroing frameCount lets the next record start from
                // scratch.
                fragment.recordTimer.stopped = true;
                fragment.frameCount = 0;
                if (view != null) {
                    fragment.clearBlink(view);
                }
                DataStreamActivity dsActivity = (DataStreamActivity) fragment.getActivity();
                path = dsActivity.app.diagnosticRunner.stopCsvRecord();
            }
        }

        File folder = new File(path);
        if (folder.exists()) {
            String directory = folder.getParent();
            RenameDialog renameDialog = new RenameDialog(fragment.activity, folder.getName());
            renameDialog.listener = new ExportRenameCallback(fragment, directory, folder);
            renameDialog.show();
        }
        // Runs even when no record was stopped; the export button is left hidden.
        fragment.recordLayout.setVisibility(View.GONE);
        fragment.checkNumberLayout.setVisibility(View.VISIBLE);
        fragment.recordButton.setVisibility(View.VISIBLE);
        fragment.exportButton.setVisibility(View.GONE);
        fragment.exitButton.setVisibility(View.VISIBLE);
        fragment.stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Created in onPostInit as the listener of the fragment's export dialog.
     */
    public ExportStartListener(DataStreamFragment fragment) {
        this.fragment = fragment;
    }
}
