/*
 * Handles requests to show a PDF. It reads a file path from the payload and asks Android to open
 * it with an ACTION_VIEW intent of type application/pdf. When no activity can take the intent, it
 * sends the listener a PdfMessage with code 23 that carries a download address for a viewer. The
 * request packet is sent back with sendResponse after the attempt, including after a caught error.
 * User input is never handled here.
 */
package com.draronex.appcore.diagnosis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PdfMessage;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.io.File;

public final class PdfProcessor extends BaseProcessor {
    public PdfProcessor(DiagnosisSession context) {
        super(context, 23);
    }

    @Override
    public final void onStart(int param) {
    }

    @Override
    public final void onStop(int param) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davm,
        Packet packet, DAVMNotification notification) {
        ByteReader reader = new ByteReader();
        reader.data = packet.getPayload();
        reader.position = packet.getPayloadOffset();
        try {
            String path = reader.readString("UTF-8");
            // This Android Context comes from the session and hides the processor's own context
            // field inside this method.
            Context context = this.context.context;
            boolean reader_exists = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/pdf");
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                reader_exists = false;
            }
            // no PDF viewer installed: offer a download link instead
            if(!reader_exists) {
                PdfMessage message = new PdfMessage();
                message.pdfReaderUrl
                        = "http://files.example/misc/AdobePDFReader.apk";
                sendMessage(JSON.toJSONString(message), 23);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the reply goes out whether or not reading the path or
        // launching the viewer worked.
        sendResponse(packet);
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm,
        Packet packet, DummyDAVMNotification notification) {
        // onRequest ignores the service client and notification, so nulls are passed.
        onRequest(null, packet, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // This request type takes no user input, so every input returns false.
        return false;
    }
}
