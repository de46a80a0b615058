/*
 * Builds a chart message from each frame: speed lines with the engineRoteSpeed value placed along
 * their span, y-axis lines, a set of cylinder values, and up to 20 earlier cylinder sets kept in
 * HistoryRing. onRequest reuses one PowerGraphMessage across frames and moves the previous frame's
 * cylinders into history before parsing new ones. Each frame ends by unlocking the session, either
 * with a key queued by handleInput or with 65529. handleInput either clears the history (key 1987)
 * or queues the input for the next frame.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

import java.util.ArrayList;

public final class PowerGraphHandler extends BaseProcessor {

    /**
     * Created once in onStart and kept across stops; onStop only empties it.
     */
    public HistoryRing history;

    public PowerGraphMessage graphMessage;

    /**
     * Latest accepted input. Its key is taken once by the next frame that reaches the cylinder
     * section, and consumeKey keeps it from being sent again.
     */
    public UserInput pendingRequest;

    public PowerGraphHandler(DiagnosisSession context) {
        super(context, 24);
    }

    @Override
    public final void onStart(int mode) {
        if (this.history == null) {
            this.history = new HistoryRing();
        }
    }

    @Override
    public final void onStop(int mode) {
        if (this.history != null) {
            this.history.cursor = 0;
            if (this.history.entries != null) this.history.entries.clear();
        }
        this.graphMessage = null;
    }

    @Override
    public final void onRequest(
            DAVMServiceClient davm,
            Packet frame,
            DAVMNotification cloud
    ) {
        // The first frame after start or stop builds the message and its two buttons; their texts
        // are filled in from each frame's payload.
        if (this.graphMessage == null) {
            this.graphMessage = new PowerGraphMessage();
            this.graphMessage.buttons = new DTCMessage.ButtonItem[2];
            this.graphMessage.buttons[0] = new DTCMessage.ButtonItem();
            this.graphMessage.buttons[0].enabled = true;
            this.graphMessage.buttons[0].key = 1988;
            this.graphMessage.buttons[0].mask = 0;

            this.graphMessage.buttons[1] = new DTCMessage.ButtonItem();
            this.graphMessage.buttons[1].enabled = true;
            this.graphMessage.buttons[1].key = 1987;
            this.graphMessage.buttons[1].mask = 0;
        } else {
            // keep the last 20 cylinder snapshots as a ring buffer
            PowerGraphMessage.AirCylinder[] cylinders = this.graphMessage.airCylinders;
            if (cylinders != null) {
                if (this.history.entries.size() < 20) {
                    this.history.entries.add(cylinders);
                } else {
                    // Once 20 sets are held, the 21st replaces index 0 and cursor moves to 1;
                    // after index 19 is overwritten, cursor wraps back to 0.
                    this.history.entries.set(this.history.cursor, cylinders);
                    if (++this.history.cursor >= 20) {
                        this.history.cursor = 0;
                    }
                }
                // Cleared so the same set is not pushed again if the next frame has no cylinder
                // section.
                this.graphMessage.airCylinders = null;
            }
        }

        PowerGraphMessage message = this.graphMessage;
        message.title = frame.getHeader().getTitle();

        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = frame.getPayload();
        reader.position = frame.getPayloadOffset();
        // The leading byte is skipped.
        reader.readByte();
        int ySteps = 0;
        long min = reader.readUint32();
        long interval = reader.readUint32();
        // The stored count is one less than the number of lines: min 0, interval 1000 and a byte
        // of 6 give seven lines, 0 to 6000.
        int size = reader.readByte() + 1;
        message.speedLines = new int[size];
        for (int i = 0; i < size; i++) {
            message.speedLines[i] = (int) min;
            min += interval;
        }
        // With fewer than two speed lines the rest is not parsed; ySteps stays 0 and the frame
        // only unlocks the session.
        if (message.speedLines.length >= 2) {
            message.engineRoteSpeed = new PowerGraphMessage.EngineRoteSpeed();
            reader.readByte();
            message.engineRoteSpeed.name = reader.readString("UTF-8");
            message.engineRoteSpeed.unit = reader.readString("UTF-8");
            reader.readString("UTF-8");
            message.engineRoteSpeed.value = (int) reader.readUint32();
            int range = message.speedLines[message.speedLines.length - 1] - message.speedLines[0];
            message.engineRoteSpeed.percent = (float) (message.engineRoteSpeed.value - message.speedLines[0]) * 1.0f / range;
            if (message.engineRoteSpeed.percent < 0.0f) {
                message.engineRoteSpeed.percent = 0.0f;
            }

            min = reader.readUint32();
            interval = reader.readUint32();
            // ySteps keeps the raw step count, so the cylinder section is read only when there are
            // at least three y lines.
            ySteps = reader.readByte();
            size = ySteps + 1;
            message.yLines = new int[size];
            for (int i = 0; i < size; i++) {
                message.yLines[i] = (int) min;
                min += interval;
            }
        }

        if (ySteps >= 2) {
            size = reader.readByte();
            message.airCylinders = new PowerGraphMessage.AirCylinder[size];
            for (int i = 0; i < size; i++) {
                PowerGraphMessage.AirCylinder cylinder = new PowerGraphMessage.AirCylinder();
                cylinder.id = i;
                cylinder.state = reader.readByte();
                cylinder.name = reader.readString("UTF-8");
                reader.readString("UTF-8");
                reader.readString("UTF-8");
                cylinder.value = (int) reader.readUint32();
                message.airCylinders[i] = cylinder;
            }
            // The payload gives the second button's text before the first's.
            message.buttons[1].text = reader.readString("UTF-8");
            message.buttons[0].text = reader.readString("UTF-8");

            message.helpContent = CommonUtils.escapeString(reader.readString("UTF-8"));
            message.historyLines = new ArrayList<>();
            // History is copied in list order, which is oldest-first only until the ring first
            // wraps.
            for (int i = 0; i < this.history.entries.size(); i++) {
                message.historyLines.add(this.history.entries.get(i));
            }

            int key = 65529;
            UserInput pending = this.pendingRequest;
            if (pending != null) {
                if (pending.hasKey()) {
                    key = pending.key;
                    pending.consumeKey();
                }
            }

            this.context.message.setBody(message.toJsonString());
            this.context.message.setCode(24);
            this.context.notifyListener();
            // Unlocking comes after the listener has been given this frame's message.
            this.context.unlockWithKey(key);
        } else {
            // A frame without a cylinder section posts nothing, unlocks with the default key and
            // leaves any queued key for a later frame.
            this.context.unlockWithKey(65529);
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm, Packet frame, DummyDAVMNotification cloud) {
        this.onRequest(null, frame, null);
    }


    @Override
    public final boolean handleInput(UserInput input) {
        int key = input.key;
        // Accepted keys are 65532, 0 to 20 and 1987; any other key returns false.
        if (key != 65532 && ((key < 0 || key > 20)) && key != 1987) {
            return false;
        } else {
            if (key == 1987) {
                // 1987 is handled here: history and the current cylinders are cleared, so the next
                // frame starts a fresh history.
                input.consumeKey();
                if (this.history != null) {
                    this.history.cursor = 0;
                    if (this.history.entries != null) this.history.entries.clear();
                }
                if (this.graphMessage != null) this.graphMessage.airCylinders = null;
            } else {
                // Other accepted keys are not sent now; the next frame with a cylinder section
                // passes them to unlockWithKey.
                this.pendingRequest = input;
            }
            return true;
        }
    }

    /**
     * Fixed-capacity store of past cylinder sets: entries grows to 20, and cursor then marks the
     * slot to overwrite next.
     */
    public final class HistoryRing {

        public int cursor = 0;

        public ArrayList<PowerGraphMessage.AirCylinder[]> entries = new ArrayList<>();
    }

}
