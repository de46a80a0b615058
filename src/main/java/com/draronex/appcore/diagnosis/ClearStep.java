/*
 * Handles mode 3 by sending a DAVM request with cleared content and then telling the UI listener
 * with an empty body and code 3. Start, stop and input handling do nothing, and the dummy path
 * reuses the real one.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;

import app.bluetooth2.Packet;

public final class ClearStep extends BaseProcessor {

    public ClearStep(DiagnosisSession context) {
        super(context, 3);
    }

    @Override
    public void onStart(int code) {
    }

    @Override
    public void onStop(int code) {
    }

    @Override
    public void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        context.parameter.setMessageTime(new Date());
        context.parameter.setMessageContent(null);
        context.sendDavmRequest();
        context.uiMessage.setBody("");
        context.uiMessage.setCode(3);
        context.notifyListener();
    }

    @Override
    public void onDummyRequest(DavmServiceClient client, Packet response, DummyDAVMNotification notification) {
        // Passes nulls for client and notification, which onRequest never reads, so only the
        // packet is forwarded and the same request and UI update happen.
        onRequest(null, response, null);
    }

    @Override
    public boolean handleInput(BaseProcessor.UserInput params) {
        return false;
    }
}
