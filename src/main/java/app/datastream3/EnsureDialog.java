/*
 * Modal confirmation dialog built from ensure_dialog_layout. The constructor inflates the view and
 * wires both buttons to onClick. show() then displays it at three fifths of the screen width. OK
 * runs the caller's listener and closes the dialog; Cancel only closes it.
 */
package app.datastream3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.diagnostic.common.DeviceCompat;
import com.ralmezo.SMARTBT.R;

/**
 * 确认对话框
 */
@SuppressLint("NonConstantResourceId")
public final class EnsureDialog implements View.OnClickListener {
	/**
	 * Confirmation dialog. Callers fill messageView and set the listener before show().
	 */
	public EnsureDialog(Activity activity) {
		this.activity = activity;
		dialog = new AlertDialog.Builder(this.activity).create();
		dialogView = LayoutInflater.from(this.activity).inflate(R.layout.ensure_dialog_layout, null);
		dialog.setCancelable(false);
		TextView labTitle = dialogView.findViewById(R.id.labTitle);
		messageView= dialogView.findViewById(R.id.labContent);
		okButton = dialogView.findViewById(R.id.btnok);
		cancelButton = dialogView.findViewById(R.id.btncancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	public final void show() {
		dialog.show(); // 显示基本对话框
		Window dialogWindow = dialog.getWindow();
		// The custom view is set after show() because AlertDialog installs its own layout when it
		// is first shown. That would replace a view set earlier.
		dialogWindow.setContentView(dialogView);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The multiplication happens before the integer division, so a 1280-pixel display gives
		// 1280 * 3 / 5 = 768.
		lp.width = DeviceCompat.displayWidth * 3 / 5;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;

		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		// Plain assignment leaves FLAG_DIM_BEHIND as the only flag in these params.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// This case has no break, so it falls through and dismisses the dialog after the
			// listener runs.
			case R.id.btnok:
				if (listener != null) {
					listener.onClick(v);
				}
			case R.id.btncancel:
				this.dialog.dismiss();
				break;
		}
	}

	public Activity activity;
	public View dialogView = null;
	public AlertDialog dialog = null;

	public TextView messageView;
	public Button okButton, cancelButton;

	public View.OnClickListener listener;
}
