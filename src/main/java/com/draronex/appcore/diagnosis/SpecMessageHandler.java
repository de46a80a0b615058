/*
 * Shows a windowed list of name, value and unit rows and answers each request with a key, a window
 * start and a selected index. handleInput records what the UI reports (a selected index, a visible
 * range or a key), and onRequest applies it on the next request. onStart must run before either
 * method because it creates the shared AtomicInteger fields. A reply with key 65532 resets the
 * range, the pending index and the item count.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;


import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.util.concurrent.atomic.AtomicInteger;

public final class SpecMessageHandler
extends BaseProcessor {
    public SpecMessage specMessage;
    /**
     * Visible range reported by the UI through key -2; when both are 0 there is no range, and the
     * window start is not clamped.
     */
    public AtomicInteger minIndex;
    public AtomicInteger maxIndex;
    public UserInput pendingReply;
    /**
     * Selected index reported by the UI, or -1 for none; cleared after every full request.
     */
    public AtomicInteger pendingIndex;
    public int itemCount;
    public int selectedIndex;

    @Override
    public final void onStart(int mask) {
        if (this.minIndex == null) {
            this.minIndex = new AtomicInteger(0);
        }
        if (this.maxIndex == null) {
            this.maxIndex = new AtomicInteger(0);
        }
        if (this.pendingIndex == null) {
            this.pendingIndex = new AtomicInteger(-1);
        }
        this.selectedIndex = 0;
    }

    @Override
    public final void onStop(int reason) {
        this.pendingReply = null;
        // Clearing the count means a mode 255 request before the next full one replies 0..0.
        this.itemCount = 0;
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet packet, DAVMNotification davmNotification) {
        int mode = packet.getHeader().getBody().getMode();
        int end = 10;
        int key = 65529;
        int start = 0;
        // Mode 255 only asks for the currently visible range
        if (mode == 255) {
            // Example with 25 items: min 5 and max 15 give 5..15; min 5 and max 30 give 5..25; min
            // 0 and max 0 give 0..10. With 8 items and max 0 the result is 0..8. The range goes
            // out with key 65529 and nothing is parsed.
            if (this.itemCount > 0) {
                int min = this.minIndex.get();
                int max = this.maxIndex.get();
                int count = this.itemCount;
                if (min < count) {
                    start = min;
                }
                if (max < count) {
                    if (max != 0) {
                        end = max;
                    } else if (count <= 10) {
                        end = count;
                    }
                } else {
                    end = count;
                }
            } else {
                end = 0;
            }
            this.context.sendReply(65529, start, end);
            return;
        }
        this.minIndex.get();
        this.maxIndex.get();
        this.specMessage = SpecMessage.newInstance();
        this.specMessage.title = CommonUtils.escapeString(packet.getHeader().getTitle());
        this.itemCount = packet.getHeader().getBody().getItemCount();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.data = packet.getPayload();
        byteReader.position = packet.getPayloadOffset();
        boolean parsed = true;
        if (this.itemCount > 0) {
            this.specMessage.items = null;
            this.specMessage.items = new ACTMessage.ACTItem[this.itemCount];
            // Each row starts with a skipped byte block, then escaped name, value and unit, with
            // id as the row position. A read failure leaves the remaining rows null and skips the
            // buttons, prompt and UI post below, but the reply is still sent.
            for (int i = 0; i < this.specMessage.items.length; ++i) {
                ACTMessage.ACTItem item = new ACTMessage.ACTItem();
                try {
                    byteReader.readBytes();
                    item.id = i;
                    item.name = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                    item.value = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                    item.unit = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                    this.specMessage.items[i] = item;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    parsed = false;
                    break;
                }
            }
        } else {
            this.specMessage.items = new ACTMessage.ACTItem[0];
            this.minIndex.set(0);
            this.maxIndex.set(0);
            this.pendingIndex.set(-1);
        }
        // 65535 means the header carries no selection; then the pending index is used if one is
        // set, and otherwise the previous selection stays.
        if (packet.getHeader().getBody().getSelectedIndex() != 65535) {
            this.selectedIndex = packet.getHeader().getBody().getSelectedIndex();
        } else if (this.pendingIndex.get() > -1) {
            this.selectedIndex = this.pendingIndex.get();
        }
        this.pendingIndex.set(-1);
        if (parsed) {
            // The fixed header's flag gives the button count; each button is text plus an enabled
            // byte and takes its position as key.
            int buttonCount = packet.getHeader().getFixedHeader().getFlag();
            this.specMessage.buttons = new DTCMessage.ButtonItem[buttonCount];
            for (int i = 0; i < buttonCount; ++i) {
                DTCMessage.ButtonItem buttonItem = new DTCMessage.ButtonItem();
                buttonItem.key = i;
                buttonItem.mask = 0;
                buttonItem.text = CommonUtils.escapeString(byteReader.readString("UTF-8"));
                buttonItem.enabled = byteReader.readByte() != 0;
                this.specMessage.buttons[i] = buttonItem;
            }
            this.specMessage.prompt = CommonUtils.escapeString(byteReader.readString("UTF-8"));
            this.specMessage.winLeftIndex = packet.getHeader().getBody().getFirstIndex();
            this.specMessage.winRightIndex = this.selectedIndex;
            CommonUtils.sleepQuietly(10);
            SpecMessage message = this.specMessage;
            this.context.uiMessage.setBody(message.toJsonString());
            this.context.uiMessage.setCode(12);
            this.context.postMessage();
            message.recycle();
        }
        int first = packet.getHeader().getBody().getFirstIndex();
        int selected = this.selectedIndex;
        if (this.pendingReply != null && this.pendingReply.hasKey()) {
            int replyKey = this.pendingReply.key;
            // Keys -1 and -2 only carried index updates, so the reply keeps 65529.
            if (replyKey != -1 && replyKey != -2) {
                key = replyKey;
            }
            this.pendingReply.consumeKey();
        }
        int lowerBound = this.minIndex.get();
        int upperBound = this.maxIndex.get();
        // Keep the window start inside the range requested by the UI
        if (lowerBound > 0 || upperBound > 0) {
            if (first < lowerBound) {
                first = lowerBound;
            } else if (first >= upperBound) {
                first = upperBound;
            }
        }
        this.context.sendReply(key, first, selected);
        // The reset runs after the reply, so that reply still uses the old range.
        if (key == 65532) {
            this.minIndex.set(0);
            this.maxIndex.set(0);
            this.pendingIndex.set(-1);
            this.itemCount = 0;
        }
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        if (userInput.key == 65532) {
            boolean streamRunning = DataStreamStateHelper.streamRunning;
        }
        this.pendingReply = userInput;
        boolean hasValue = userInput.values != null && userInput.values.length > 0;
        if (hasValue) {
            // Key -1 sets the pending index, and key -2 with two values sets the range. Both
            // consume the key, so the next reply keeps 65529.
            if (userInput.key == -1) {
                this.pendingIndex.set(Integer.valueOf(userInput.values[0]));
                this.pendingReply.consumeKey();
            } else if (userInput.key == -2 && userInput.values.length == 2) {
                this.minIndex.set(Integer.valueOf(userInput.values[0]));
                this.maxIndex.set(Integer.valueOf(userInput.values[1]));
                this.pendingReply.consumeKey();
            }
            // Keys 0 to 10 with one value also set the pending index but keep their key for the
            // reply.
            if (userInput.key >= 0 && userInput.key <= 10 && userInput.values.length == 1) {
                this.pendingIndex.set(Integer.valueOf(userInput.values[0]));
            }
        }
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient dummyServiceClient, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        this.onRequest((DAVMServiceClient)null, packet, (DAVMNotification)null);
    }

    public SpecMessageHandler(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 12);
    }
}
