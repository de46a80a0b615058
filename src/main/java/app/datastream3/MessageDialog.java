/*
 * Single-button notice dialog. Callers set title, content and an optional listener, then call
 * show(activity). show() builds the view from custom_dialog_layout and sizes the window from the
 * activity's display metrics. Pressing OK dismisses it before the listener runs.
 */
package app.datastream3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.diagnostic.common.DeviceCompat;
import com.ralmezo.SMARTBT.R;

/**
 * 提示对话框
 */
public final class MessageDialog implements View.OnClickListener {
    public Activity activity;
    public View dialogView = null;
    public AlertDialog dialog = null;
    public TextView titleView;

    public String title;

    public String content;

    public final void setContent(String vContent) {
        // Turns the two-character sequences backslash-n and backslash-r into real line breaks.
        // Null or empty content is kept as it is.
        content = !TextUtils.isEmpty(vContent) ? vContent.replace("\\n", "\n").replace("\\r", "\r"): vContent;
    }


    public final void show(Activity activity) {
        // Nothing is built or shown for a missing, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        this.activity = activity;
        dialog = new AlertDialog.Builder(this.activity).create();
        dialogView = LayoutInflater.from(this.activity).inflate(R.layout.custom_dialog_layout, null);
        dialog.setCancelable(false);
        titleView = dialogView.findViewById(R.id.labTitle);
        TextView contentView = dialogView.findViewById(R.id.labContent);
        contentView.setText(content);
        titleView.setText(title);
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        Dialog dialog1 = this.dialog;
        if (dialog1 == null) return;
        dialog1.show();

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int dialogWidth = dm.widthPixels/2;
        int dp = 552;
        int dialogHeight;
        // The height is compared with 552 raw pixels. A 1920 by 1080 display gives a width of 960
        // and a height of (int)(0.35 * 1080) = 378. A height of 480 would give 216.
        if (dm.heightPixels  > dp) {
            dialogHeight = (int)(0.35f * dm.heightPixels);
        } else {
            dialogHeight = (int)(0.45F * dm.heightPixels);
        }

        // On the F500 model this ratio overrides both cases above.
        if (DeviceCompat.isF500Model()) {
            dialogHeight = (int)(0.55F * dm.heightPixels);
        }

        AlertDialog dialog2 = this.dialog;
        Window dialogWindow = dialog2.getWindow();
        dialogWindow.setLayout(dialogWidth, dialogHeight);

        dialogWindow.setContentView(this.dialogView);
    }

    public View.OnClickListener listener;

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
