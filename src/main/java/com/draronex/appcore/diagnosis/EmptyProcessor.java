/*
 * A processor under code 16 that does nothing on start, stop or either request path.
 */
package com.draronex.appcore.diagnosis;

import app.pelnezo.DavmServiceClient;

import app.bluetooth2.Packet;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

public final class EmptyProcessor extends BaseProcessor {
    public EmptyProcessor(DiagnosisSession context) {
        super(context, 16);
    }
    @Override
    public final void onStart(int type) {
    }
    @Override
    public final void onStop(int type) {
    }
    @Override
    public final boolean handleInput(BaseProcessor.UserInput localInputData) {
        // Returns false for every input, whereas CdsProcessor returns true on every path.
        return false;
    }
    @Override
    public final void onRequest(DAVMServiceClient paramServiceClient, Packet paramLocalMessage, DAVMNotification paramNotification) {

    }
    @Override
    public final void onDummyRequest(DavmServiceClient paramServiceClient, Packet paramLocalMessage, DummyDAVMNotification paramNotification) {
    }
}
