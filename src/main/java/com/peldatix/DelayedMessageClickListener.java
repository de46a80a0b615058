/*
 * On click, posts message 3 to the helper's PrintMessageHandler after 500 ms; that handler then
 * force-finishes its activity when one is set.
 */
package com.peldatix;

import android.os.Handler;
import android.view.View;

public final class DelayedMessageClickListener implements View.OnClickListener {

    public final AgreementDialogHelper helper;

    public DelayedMessageClickListener(AgreementDialogHelper helper) { this.helper = helper; }

    @Override
    public final void onClick(View v) {
        helper.handler.sendMessageDelayed(helper.handler.obtainMessage(3), 500L);
    }
}
