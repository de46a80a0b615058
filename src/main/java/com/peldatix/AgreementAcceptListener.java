/*
 * Closes the agreement dialog on click, reports acceptance to the helper's start page, then
 * records it in the helper's shared preferences.
 */
package com.peldatix;

import android.app.Dialog;
import android.view.View;

import java.util.Objects;

public final class AgreementAcceptListener implements View.OnClickListener {

    public final AgreementDialogHelper helper;
    public final Dialog dialog;

    public AgreementAcceptListener(AgreementDialogHelper helper, Dialog dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AgreementDialogHelper helper = this.helper;
        Dialog dialog = this.dialog;
        Objects.requireNonNull(helper);
        dialog.dismiss();
        helper.store.onAgreementAccepted();
        // apply() stores the string "true" under "myKey" without blocking the UI thread; the write
        // reaches disk later.
        helper.preferences.edit().putString("myKey", "true").apply();
    }
}
