/*
 * Base for zoo command handlers: subclasses implement handle over a reader of the command's data
 * and share fields for the app context, session, responder, reply packet and JSON-reported
 * message. Slow work goes to executor, which each instance creates for itself.
 */
package com.draronex.appcore.zoo;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.diagnostic.common.PacketBytes;

import app.bluetooth2.Packet;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

public abstract class ZooHandler {
    public DiagnosticAppManager appContext;
    public DiagnosisSession diagnosisContext;
    public ZooDispatchHandler responder;
    public Packet link;
    public ZooMessage message;
    public int counter;
    // Single worker thread for cloud requests
    public DefaultEventExecutorGroup executor = new DefaultEventExecutorGroup(1);

    public abstract void handle(PacketBytes.ByteReader r);
}
