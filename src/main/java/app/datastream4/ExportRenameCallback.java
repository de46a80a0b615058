/*
 * Moves a finished CSV record to a name the user picks in RenameDialog, keeping it in the record's
 * own directory. Both callbacks build the new name the same way and act only if the rename
 * succeeds: onSave shows a toast, while onSubmit opens the renamed file in CSVDataTraceActivity
 * when the fragment still has an activity.
 */
package app.datastream4;

import android.text.TextUtils;
import android.widget.Toast;

import app.datastream3.RenameDialog;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.ralmezo.SMARTBT.R;

import java.io.File;

public final class ExportRenameCallback implements RenameDialog.RenameListener {
    public final DataStreamFragment fragment;
    public final String directory;
    public final File sourceFile;

    public ExportRenameCallback(DataStreamFragment fragment, String directory, File sourceFile) {
        this.fragment = fragment;
        this.directory = directory;
        this.sourceFile = sourceFile;
    }

    @Override
    public final void onSave(String name) {
        File targetFile;
        // A millisecond timestamp goes before the extension so names do not clash: report.csv and
        // report both become report_<millis>.csv.
        if (name.endsWith(".csv")) {
            targetFile = new File(this.directory, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
        } else {
            targetFile = new File(this.directory, name + "_" + System.currentTimeMillis() + ".csv");
        }
        if (this.sourceFile.renameTo(targetFile)) {
            Toast.makeText(this.fragment.getContext(), this.fragment.getResources().getString(R.string.data_csv_collect_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onSubmit(String name) {
        File targetFile;
        if (name.endsWith(".csv")) {
            targetFile = new File(this.directory, name.replace(".csv", "_" + System.currentTimeMillis() + ".csv"));
        } else {
            targetFile = new File(this.directory, name + "_" + System.currentTimeMillis() + ".csv");
        }
        // A failed rename leaves the source file as it was and opens nothing.
        if (this.sourceFile.renameTo(targetFile)) {
            DataStreamActivity activity = this.fragment.activity;
            if (activity != null) {
                String absolutePath = targetFile.getAbsolutePath();
                if (!TextUtils.isEmpty(absolutePath)) {
                    CSVDataTraceActivity.open(absolutePath, true);
                }
            }
        }
    }
}
