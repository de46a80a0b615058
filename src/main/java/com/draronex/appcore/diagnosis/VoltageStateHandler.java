/*
 * Handles code 28: it reads two channel index bytes and an optional flag from the packet, adds the
 * voltage read from appCore, and sends all of it as JSON to the listener. A reply either carries
 * three user-entered bytes under key 65530 or clears the fixed-header key, then goes back through
 * the session's send path. onRequest must run first, because handleInput reuses its packet.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.VoltageModel;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;
import io.netty.buffer.ByteBufUtil;

public final class VoltageStateHandler extends BaseProcessor {
    public Packet response;

    public VoltageStateHandler(DiagnosisSession session) {
        super(session, 28);
    }

    @Override
    public final void onStart(final int code) {
    }

    @Override
    public final void onStop(final int code) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet paramsV, DAVMNotification davmNotification) {
        response = paramsV;
        final byte[] bytes = paramsV.getBytes();
        final int index = paramsV.getOffset();
        // The first two bytes at the offset are required; a missing one throws
        // IndexOutOfBoundsException out of onRequest.
        if (bytes == null || bytes.length == 0 || index >= bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        final byte chCanHIndex = bytes[index];
        boolean selectRes = true;
        int next = index + 1;
        if (bytes.length == 0 || next >= bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        final byte chCanLIndex = bytes[next];
        next++;
        // 第三个字节缺失时 selectRes 保持为 true
        try {
            // This throw is caught at once by the catch below, so it only skips the zero check.
            if (bytes.length == 0 || next >= bytes.length) {
                throw new IndexOutOfBoundsException();
            }
            // Only an explicit zero turns selectRes off; for example bytes 3, 5, 0 at the offset
            // give indices 3 and 5 with selectRes false.
            if (bytes[next] == 0) {
                selectRes = false;
            }
        } catch (Exception ignored) {
        }
        VoltageModel.Voltage voltageValue = context.appCore.readVoltage();
        VoltageModel voltageModel = new VoltageModel();
        voltageModel.chCanHIndex = chCanHIndex;
        voltageModel.chCanLIndex = chCanLIndex;
        voltageModel.selectRes = selectRes;
        voltageModel.voltage = voltageValue;

        // fastjson serializes the model, and the JSON is delivered under code 28.
        context.message.setBody(JSON.toJSONString(voltageModel));
        context.message.setCode(28);
        context.notifyListener();
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        if (userInput.key == 65530) {
            // 65530：把用户输入的三个值作为字节回传
            response.getHeader().getMenu().setSelection(65530);
            // At least three values are needed; each keeps only its low byte, so 300 is sent as
            // 44.
            final int[] intValues = userInput.getIntValues();
            final byte[] byteData = {(byte) (intValues[0] & 0xff), (byte) (intValues[1] & 0xff), (byte) (intValues[2] & 0xff)};
            response.setPayload(byteData);
        } else {
            // Any other key leaves the payload as received and sets the fixed-header key to 0.
            response.getHeader().getFixedHeader().setKey(0);
        }
        response.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        onRequest(null, packet, null);
    }
}
