package com.draronex.appcore.diagnosis;

import app.pelnezo.DavmServiceClient;

import protocol.Response2;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

/**
 * Processor registered under type 16 that does nothing: lifecycle calls and responses are ignored.
 */
public final class EmptyProcessor extends BaseProcessor {
    public EmptyProcessor(DiagnosisSession2 context) {
        super(context, 16);
    }
    @Override
    public final void onStart(int type) {
    }
    @Override
    public final void onStop(int type) {
    }
    @Override
    public final boolean onUserInput(BaseProcessor.UserInput localInputData) {
        // Reports every input as not handled.
        return false;
    }
    @Override
    public final void onDavmResponse(DAVMServiceClient paramServiceClient, Response2 paramLocalMessage, DAVMNotification paramNotification) {

    }
    @Override
    public final void onDummyResponse(DavmServiceClient paramServiceClient, Response2 paramLocalMessage, DummyDAVMNotification paramNotification) {
    }
}
