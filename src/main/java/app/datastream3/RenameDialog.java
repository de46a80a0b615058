/*
 * Dialog for renaming a CSV record. It opens with the old file name, minus ".csv", shown in
 * nameEdit. The icon beside the field starts as an edit icon; its first tap turns on editing, and
 * each later tap clears the text. Save and OK both reject an empty name with a toast. Save
 * dismisses before calling onSave, while OK calls onSubmit and then dismisses.
 */
package app.datastream3;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmezo.SMARTBT.R;

public final class RenameDialog implements View.OnClickListener {
	public Context context;
	public View dialogView = null;
	public AlertDialog dialog = null;

	public EditText nameEdit;
	public ImageView inputIcon;

	public RenameDialog(final Context mContext, String oldFileName) {
		this.context = mContext;
		dialog = new AlertDialog.Builder(mContext).create();
		dialogView = LayoutInflater.from(mContext).inflate(R.layout.csv_rename_dialog_layout, null);
		dialog.setCancelable(false);
		TextView labTitle = dialogView.findViewById(R.id.labTitle);
		inputIcon = dialogView.findViewById(R.id.inputControl);

		dialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏输入法
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialogView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});

		nameEdit = dialogView.findViewById(R.id.et_file_rename);
		// While editing is off, the icon stays the edit icon whatever the text. Once it is on, the
		// icon is the edit icon for empty text and the delete icon otherwise. The setText in this
		// constructor therefore leaves the edit icon.
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editEnabled) {
					if (TextUtils.isEmpty(s.toString())) {
						inputIcon.setImageResource(R.mipmap.icon_edit);
					} else {
						inputIcon.setImageResource(R.mipmap.icon_delete_input);
					}
				} else {
					if (!editEnabled) {
						inputIcon.setImageResource(R.mipmap.icon_edit);
					} else {
						inputIcon.setImageResource(R.mipmap.icon_delete_input);
					}
				}

			}
		});
		inputIcon.setOnClickListener(this);

		// Every ".csv" in the name is removed, not only a trailing one. For example, "run.csv"
		// shows as "run".
		String newFileName = oldFileName.replace(".csv", "");
		nameEdit.setText(newFileName);


		dialogView.findViewById(R.id.save).setOnClickListener(this);
		dialogView.findViewById(R.id.btnok).setOnClickListener(this);

		// Puts the cursor after the prefilled name.
		if (!TextUtils.isEmpty(nameEdit.getText())) {
			nameEdit.setSelection(nameEdit.getText().length());
		}

	}

	public final void show() {
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(dialogView);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(lp);
	}

	/**
	 * Switched on by the first tap on the input icon. Nothing in this class switches it off again.
	 */
	public boolean editEnabled = false;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			String name = nameEdit.getText().toString();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			dialog.dismiss();
			if (listener != null) {
				listener.onSave(name);
			}
		} else if (v.getId() == R.id.inputControl) {
			if (editEnabled) {
				// With editing on, the icon acts as a clear button. Clearing fires the watcher,
				// which switches the icon back to the edit icon.
				this.nameEdit.setText("");
			} else {
				nameEdit.setEnabled(true);
				editEnabled = true;
				inputIcon.setImageResource(R.mipmap.icon_delete_input);
				String text = nameEdit.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					nameEdit.setSelection(text.length());
				}
			}
		} else {
			// This branch handles btnok, the only remaining view wired to this listener.
			String name = nameEdit.getText().toString();
			if (!TextUtils.isEmpty(name)) {
				if (listener != null) {
					listener.onSubmit(name);
				}
				dialog.dismiss();
			} else {
				Toast.makeText(context, R.string.history_empty, Toast.LENGTH_SHORT).show();
			}
		}
	}


	public RenameListener listener;


	public interface RenameListener {
		void onSubmit(String name);
		void onSave(String name);
	}

}
