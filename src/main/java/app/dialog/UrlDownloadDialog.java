/*
 * Builds its layout in code: the URL field sits above a row holding Cancel and then OK. Both
 * buttons share this listener, and onClick tells them apart by identity. The download starts only
 * when callback is a PluginCallbackHolder. With any other callback, or null, OK just closes the
 * dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.PluginCallbackHolder;

import datastream.StreamCallback;

/**
 * Asks the user for the address of a file to download; OK hands a non-empty address to the
 * plugin's URL download, Cancel just closes. The caller shows dialog and then sets contentView
 * as its window content.
 */
public final class UrlDownloadDialog implements View.OnClickListener {
    public final AlertDialog dialog;
    public final View contentView;
    public final EditText urlEdit;
    public final Button okButton;
    public final Button cancelButton;
    public StreamCallback.Listener callback;

    public UrlDownloadDialog(Context context) {
        // The dialog is created with no view of its own, so it only gets content when the caller
        // sets contentView.
        dialog = new AlertDialog.Builder(context).create();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        urlEdit = new EditText(context);
        urlEdit.setSingleLine(true);
        // The URI variation asks the keyboard for address-style input.
        urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The prefix is only a hint, so an untouched field reads as empty.
        urlEdit.setHint("http://");
        layout.addView(urlEdit);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        layout.addView(buttons);

        contentView = layout;
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // Trimming makes a whitespace-only entry count as empty, and the dialog then stays
            // open.
            String url = urlEdit.getText().toString().trim();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The dialog is dismissed before the callback check, so it closes even when no
            // download can start.
            dialog.dismiss();
            // instanceof is false for a null callback, so no download call is made then.
            if (callback instanceof PluginCallbackHolder) {
                DiagnosticApplicationPlugin.invokeStartUrlDownload(((PluginCallbackHolder) callback).plugin, url);
            }
        } else if (v == cancelButton) {
            dialog.dismiss();
        }
    }
}
