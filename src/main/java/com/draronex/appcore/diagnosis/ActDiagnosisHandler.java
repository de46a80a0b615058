/*
 * Turns list frames from the diagnostic service into JSON messages with code 11 for the UI
 * listener, and answers each frame through context.unlockUsedByCds. handleInput stores the UI's
 * visible range, a selection and pending keys in atomics and on userInput, and onRequest reads
 * them when the next frame arrives. A frame with mode 255 gets only the visible index range back.
 * Any other frame is parsed into items, buttons and optional status and DTC data, diffed against
 * ItemCache so only changed items are sent, then answered with the pending key or 65529. onStart
 * must run before the first input or frame, because it creates the atomics and the cache.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActDiagnosisHandler extends BaseProcessor {
    public UserInput userInput;
    public PacketBytes.ByteReader reader;
    public ACTMessage.ACTItem[] items;
    public DTCMessage.ButtonItem[] buttons;
    public WindowState windowState;
    public String[] buttonJson;
    public ItemCache cache;
    /**
     * Item count from the last parsed frame header; onStop and key 65532 set it to zero, and then
     * a mode 255 reply reports the range 0 to 0.
     */
    public int itemCount;
    /**
     * minIndex and maxIndex hold the visible item range set by a key -2 input; onRequest uses them
     * to report the range for mode 255 frames and to clamp the first index of its reply.
     */
    public AtomicInteger minIndex;
    public AtomicInteger maxIndex;
    /**
     * One-shot selection from a key -1 input, with -1 meaning none; it is used only when the frame
     * carries no selected index, and it is reset after every parsed frame.
     */
    public AtomicInteger selectedIndex;
    public ACTMessage actMessage;

    /**
     * Set by onStart and by key -1 so that the next parsed frame is published even when nothing
     * changed; cleared once a message is sent.
     */
    public boolean forceRefresh = false;

    /**
     * True when the last message sent had isNew 1 with isUpdate and status both 0; together with
     * an empty change list it lets an identical idle page be skipped.
     */
    public boolean lastUnchanged = false;

    /**
     * Keeps the name+value+unit text of each item index across frames, so each parsed frame sends
     * only the items whose text changed; showMode tells the UI how the list changed.
     */
    public static final class ItemCache {
        public HashMap valuesByIndex;
        public ArrayList changedItems;
        public int showMode;
        public boolean initialized = false;

        /**
         * Empties both collections but leaves initialized and showMode as they are; an empty map
         * makes the next frame send every item again.
         */
        public final void clear() {
            HashMap values = this.valuesByIndex;
            if (values != null) {
                values.clear();
            }

            ArrayList changed = this.changedItems;
            if (changed != null) {
                changed.clear();
            }
        }
    }

    public ActDiagnosisHandler(DiagnosisSession session) {
        super(session, 11);
    }

    @Override
    public final void onStart(int reason) {
        // Clearing the cache makes the first frame after a start count every item as changed, and
        // forceRefresh makes sure that frame is published.
        this.forceRefresh = true;
        this.lastUnchanged = false;
        if (this.minIndex == null) {
            this.minIndex = new AtomicInteger(0);
        }

        if (this.maxIndex == null) {
            this.maxIndex = new AtomicInteger(0);
        }

        if (this.selectedIndex == null) {
            this.selectedIndex = new AtomicInteger(-1);
        } else {
            this.selectedIndex.set(-1);
        }

        if (this.cache == null) {
            this.cache = new ItemCache();
        } else {
            this.cache.clear();
        }

        // Reason 4 keeps the highlighted index; every other start reason moves it back to the
        // first item.
        if (reason != 4 && this.windowState != null) {
            this.windowState.index = 0;
        }

    }

    @Override
    public final void onStop(int reason) {
        // Only the count is reset; the cached values and indices stay until the next onStart.
        this.itemCount = 0;
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // The input is kept so that onRequest can send its key with the next reply if it is not
        // consumed here.
        this.userInput = input;
        int key = input.key;
        if (key == -1) {
            this.forceRefresh = true;
        }

        if (key == 65532) {
            boolean streamRunning = DataStreamStateHelper.streamRunning;
        }

        String[] values = input.values;
        if (values != null && values.length > 0) {
            // Key -1 with a value is a selection, and key -2 with exactly two values is a visible
            // range of min and max; Integer.valueOf throws NumberFormatException on a non-numeric
            // value.
            if (key == -1) {
                this.selectedIndex.set(Integer.valueOf(values[0]));
            } else {
                // Any other keyed input with values is left unconsumed, so onRequest forwards its
                // key.
                if (key != -2 || values.length != 2) {
                    return true;
                }

                this.minIndex.set(Integer.valueOf(values[0]));
                this.maxIndex.set(Integer.valueOf(this.userInput.values[1]));
            }

            // Consumed here, these inputs only change state and never become the reply key.
            this.userInput.consumeKey();
        }

        return true;
    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet response, DAVMNotification notification) {
        int mode = response.getHeader().getParams().getMode();
        int key = 65529;
        // Worked example: with itemCount 25, min 5 and max 12 the range is 5 to 13. With min and
        // max 0 it is 0 to 11 for 25 items, or 0 to 8 for 8 items. A max at or past the count
        // gives the count itself, and a min at or past the count starts at 0.
        if (mode == 255) {
            // Only the visible index range is reported back
            int start = 0;
            int end;
            if (this.itemCount > 0) {
                int min = this.minIndex.get();
                int max = this.maxIndex.get();
                int count = this.itemCount;
                if (min < count) {
                    start = min;
                }

                end = 10;
                if (max < count) {
                    if (max != 0) {
                        end = max;
                    } else if (count <= 10) {
                        end = count;
                    }
                } else {
                    end = count;
                }

                if (end + 1 <= count) {
                    end = end + 1;
                }
            } else {
                // With no items the range is 0 to 0.
                end = 0;
            }

            this.context.unlockUsedByCds(65529, start, end);
            return;
        }

        this.minIndex.get();
        this.maxIndex.get();
        this.actMessage = ACTMessage.newInstance();
        this.actMessage.title = CommonUtils.escapeString(response.getHeader().getTitle());
        this.itemCount = response.getHeader().getParams().getItemCount();
        // The reader is reused across frames and pointed at this frame's payload start.
        if (this.reader == null) {
            this.reader = new PacketBytes.ByteReader();
        }

        PacketBytes.ByteReader reader = this.reader;
        byte[] data = response.getData();
        int offset = response.getDataOffset();
        reader.data = data;
        reader.position = offset;
        boolean parsed = true;
        if (this.itemCount > 0) {
            ACTMessage.ACTItem[] current = this.items;
            // Item objects are reused while the count stays the same; a new array is made only
            // when the count changes, and its slots are filled in the loop.
            if (current == null || current.length != this.itemCount) {
                this.items = null;
                this.items = new ACTMessage.ACTItem[this.itemCount];
            }

            for (int index = 0; index < this.itemCount; ++index) {
                ACTMessage.ACTItem item = this.items[index];
                if (item == null) {
                    item = new ACTMessage.ACTItem();
                    this.items[index] = item;
                }

                try {
                    // Each record starts with a byte field that is read and discarded, followed by
                    // name, value and unit strings; the id is the record's position.
                    reader.readBytes();
                    item.id = index;
                    item.name = CommonUtils.escapeString(reader.readString("UTF-8"));
                    item.value = CommonUtils.escapeString(reader.readString("UTF-8"));
                    item.unit = reader.readString("UTF-8");
                } catch (Exception ex) {
                    Log.d("ACT", "error: " + ex.getMessage());
                    parsed = false;
                    break;
                }
            }
        } else {
            // An empty frame resets range, selection and the diff, so the next non-empty frame is
            // sent in full.
            this.items = new ACTMessage.ACTItem[0];
            this.actMessage.items = new ACTMessage.ACTItem[0];
            this.minIndex.set(0);
            this.maxIndex.set(0);
            this.selectedIndex.set(-1);
            this.cache.clear();
        }

        if (this.windowState == null) {
            this.windowState = new WindowState();
        }

        // 65535 in the header means no selection. In that case a pending UI selection wins, and an
        // index past the end (for example 12 with 10 items) falls back to 0.
        if (response.getHeader().getParams().getSelectedIndex() != 65535) {
            this.windowState.index = response.getHeader().getParams().getSelectedIndex();
        } else {
            if (this.selectedIndex.get() > -1) {
                this.windowState.index = this.selectedIndex.get();
            }

            if (this.windowState.index >= this.itemCount) {
                this.windowState.index = 0;
            }
        }

        this.selectedIndex.set(-1);
        if (parsed) {
            reader = this.reader;
            // The button count comes from the fixed header's flag field, and button records follow
            // the item records in the payload.
            int buttonCount = response.getHeader().getFixedHeader().getFlag();
            DTCMessage.ButtonItem[] currentButtons = this.buttons;
            // buttonJson is replaced together with buttons, so the new entries, whose text is
            // null, are always serialized in the loop.
            if (currentButtons == null || currentButtons.length != buttonCount) {
                this.buttons = new DTCMessage.ButtonItem[buttonCount];
                this.buttonJson = new String[buttonCount];
            }

            for (int index = 0; index < buttonCount; ++index) {
                DTCMessage.ButtonItem button = this.buttons[index];
                if (button == null) {
                    button = new DTCMessage.ButtonItem();
                    this.buttons[index] = button;
                }

                button.key = index;
                button.mask = 0;
                String text = CommonUtils.escapeString(reader.readString("UTF-8"));
                boolean enabled;
                if (reader.readByte() != 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }

                // Re-serialize only buttons whose text or state changed
                if (button.text == null || !button.text.equals(text) || button.enabled != enabled) {
                    button.text = text;
                    button.enabled = enabled;
                    this.buttonJson[index] = button.toJsonString();
                }
            }

            ItemCache cache = this.cache;
            // initialized is set back to false after every diff, so this block runs on every
            // parsed frame: changedItems holds only this frame's changes, while valuesByIndex
            // persists.
            if (!cache.initialized) {
                if (cache.changedItems == null) {
                    cache.changedItems = new ArrayList<>();
                } else {
                    cache.changedItems.clear();
                }

                if (cache.valuesByIndex == null) {
                    cache.valuesByIndex = new HashMap<>();
                }

                cache.initialized = true;
                cache.showMode = 0;
            }

            cache = this.cache;
            ACTMessage.ACTItem[] items = this.items;
            if (items != null && items.length != 0 && cache.initialized) {
                // An empty map sends every item with showMode 0. A list that grew or kept its size
                // gets showMode 1, raised to 2 or 3 below. A shorter list rebuilds the map with
                // showMode 0.
                if (cache.valuesByIndex.size() == 0) {
                    for (int index = 0; index < items.length; ++index) {
                        cache.valuesByIndex.put(index, items[index].name + items[index].value + items[index].unit);
                        cache.changedItems.add(items[index]);
                    }

                    cache.showMode = 0;
                } else if (items.length >= cache.valuesByIndex.size()) {
                    cache.showMode = 1;

                    for (int index = 0; index < items.length; ++index) {
                        String combined = items[index].name + items[index].value + items[index].unit;
                        if (cache.valuesByIndex.containsKey(index)) {
                            // Items are compared by the concatenation of name, value and unit, so
                            // a change in any of the three marks the item as changed.
                            if (((String) cache.valuesByIndex.get(index)).equals(combined)) {
                                continue;
                            }

                            cache.valuesByIndex.put(index, combined);
                            cache.changedItems.add(items[index]);
                            // A changed first item in a list of more than one gives showMode 3,
                            // and later new indices do not override it.
                            if (index == 0 && items.length > 1) {
                                cache.showMode = 3;
                            }
                        } else {
                            cache.valuesByIndex.put(index, combined);
                            cache.changedItems.add(items[index]);
                            // Example: the map holds 3 entries and the frame has 5 items with item
                            // 2 changed; changedItems gets items 2, 3 and 4, and showMode becomes
                            // 2.
                            if (index > 0 && cache.showMode == 1) {
                                cache.showMode = 2;
                            }
                        }
                    }
                } else {
                    // The list shrank, so stale higher indices are dropped and every item is sent
                    // again.
                    cache.valuesByIndex.clear();

                    for (int index = 0; index < items.length; ++index) {
                        cache.valuesByIndex.put(index, items[index].name + items[index].value + items[index].unit);
                        cache.changedItems.add(items[index]);
                    }

                    cache.showMode = 0;
                }
            }

            cache = this.cache;
            if (cache.initialized) {
                cache.initialized = false;
            }

            ArrayList changed = cache.changedItems;
            this.actMessage.showMode = cache.showMode;
            // Only changed items go into the message; the full list stays in this.items.
            this.actMessage.items = new ACTMessage.ACTItem[changed.size()];
            if (changed.size() > 0) {
                changed.toArray(this.actMessage.items);
            }

            reader = this.reader;
            // The layout tag "@NEWUIDATA1" means more fields follow the buttons: a page status
            // byte, a uint16 status for every item, an update flag and, when that flag is 1, an
            // update index and a count of DTC records of five strings each. They must be read in
            // this order.
            boolean newUi = response.getHeader().getLayoutTag().equals("@NEWUIDATA1");
            this.actMessage.isNew = 0;
            this.actMessage.status = 0;
            this.actMessage.isUpdate = 0;
            this.actMessage.updateIndex = 0;
            this.actMessage.dtcCount = 0;
            this.actMessage.dtcItems = null;
            if (newUi) {
                this.actMessage.isNew = 1;
                this.actMessage.status = reader.readByte();

                for (int index = 0; index < this.items.length; ++index) {
                    this.items[index].status = reader.readUint16();
                }

                this.actMessage.isUpdate = reader.readByte();
                this.actMessage.updateIndex = 0;
                this.actMessage.dtcCount = 0;
                this.actMessage.dtcItems = null;
                if (this.actMessage.isUpdate == 1) {
                    this.actMessage.updateIndex = reader.readUint16();
                    this.actMessage.dtcCount = reader.readUint16();
                    if (this.actMessage.dtcCount > 0) {
                        this.actMessage.dtcItems = new SpecMessage.DtcItem[this.actMessage.dtcCount];

                        for (int index = 0; index < this.actMessage.dtcCount; ++index) {
                            SpecMessage.DtcItem dtcItem = new SpecMessage.DtcItem();
                            dtcItem.code = reader.readString("UTF-8");
                            dtcItem.text = CommonUtils.escapeString(reader.readString("UTF-8"));
                            dtcItem.status = CommonUtils.escapeString(reader.readString("UTF-8"));
                            dtcItem.help = CommonUtils.escapeString(reader.readString("UTF-8"));
                            dtcItem.info = CommonUtils.escapeString(reader.readString("UTF-8"));
                            this.actMessage.dtcItems[index] = dtcItem;
                        }
                    }
                }
            }

            this.actMessage.winLeftIndex = response.getHeader().getParams().getFirstIndex();
            ACTMessage message = this.actMessage;
            message.winRightIndex = this.windowState.index;
            // Skip re-sending an unchanged idle page
            if (this.forceRefresh || message.isNew != 1 || message.isUpdate != 0 || message.status != 0 || !this.lastUnchanged || message.items.length > 0) {
                this.forceRefresh = false;
                this.lastUnchanged = message.isNew == 1 && message.isUpdate == 0 && message.status == 0;
                // buttonJson holds the per-button strings cached above.
                this.context.message.setBody(message.toJsonString(this.buttonJson));
                this.context.message.setCode(11);
                this.context.notifyListener();
                message.recycle();
            }

            CommonUtils.sleepQuietly(80);
        } else {
            this.actMessage.recycle();
        }

        // The reply carries the header's first index and the highlighted index.
        int first = response.getHeader().getParams().getFirstIndex();
        int right = this.windowState.index;
        UserInput input = this.userInput;
        // A pending input that handleInput did not consume supplies the reply key; key -1 still
        // leaves 65529. Either way the input is consumed, so its key is sent only once.
        if (input != null && input.hasKey()) {
            UserInput pending = this.userInput;
            int pendingKey = pending.key;
            if (pendingKey != -1) {
                key = pendingKey;
            }

            pending.consumeKey();
        }

        int min = this.minIndex.get();
        int max = this.maxIndex.get();
        // The first index is clamped into min..max: with range 5..12, a first index of 30 gives 12
        // and 2 gives 5; while both are 0 the first index is sent as 0.
        if (min >= 0 || max >= 0) {
            if (first < min) {
                first = min;
            } else if (first > max) {
                first = max;
            }
        }

        this.context.unlockUsedByCds(key, first, right);
        // After key 65532 is sent, range, selection, count and diff are reset, so a later frame is
        // handled as a fresh list.
        if (key == 65532) {
            this.minIndex.set(0);
            this.maxIndex.set(0);
            this.selectedIndex.set(-1);
            this.itemCount = 0;
            if (this.cache != null) {
                this.cache.clear();
            }
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient serviceClient, Packet response, DummyDAVMNotification notification) {
        // Frames from the dummy driver are parsed and answered the same way, with no client or
        // notification.
        this.onRequest((DAVMServiceClient) null, response, (DAVMNotification) null);
    }

    /**
     * Holds the highlighted item index, which is sent as winRightIndex and as the third argument
     * of the reply.
     */
    public final class WindowState {
        public int index;
    }
}
