/*
 * Asks the user to confirm the CSV record folder, whose path is shown in the dialog. OK calls the
 * confirm listener and Cancel does not; both close the dialog.
 */
package app.datastream3;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralmezo.SMARTBT.R;

import diagnosis.paths.RecordPaths;
import appcontext.AppContextHolder;

public final class PathConfirmDialog implements View.OnClickListener{

	public PathConfirmDialog(Context context) {
		dialog = new AlertDialog.Builder(context).create();
		dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_layout, null);
		dialog.setCancelable(false);
		pathLabel = dialogView.findViewById(R.id.labPath);
		dialogView.findViewById(R.id.btnCancel).setOnClickListener(this);
		dialogView.findViewById(R.id.btnOk).setOnClickListener(this);
		// The path is read once when the dialog is built. Later changes to it are not shown.
		String csvRecordsPath = RecordPaths.getCsvRecordsPath(AppContextHolder.getContext());
		pathLabel.setText(csvRecordsPath);
	}

	@Override
	public void onClick(View v) {
		// Any click other than btnCancel counts as a confirm. Only btnOk and btnCancel are wired
		// here.
		if (v.getId() != R.id.btnCancel) {
			if (listener != null) {
				listener.onConfirm();
			}
		}
		dialog.dismiss();
	}

	public View dialogView = null;
	public AlertDialog dialog = null;
	public TextView pathLabel;


	public interface ConfirmListener {
		void onConfirm();
	}

	public ConfirmListener listener;
}
