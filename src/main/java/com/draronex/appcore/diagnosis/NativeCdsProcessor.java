/*
 * Drives a paged data-stream screen over a device link. Poll packets (mode 0xff) become requests
 * for the visible item window, and reply packets are parsed into items, merged into the
 * accumulated list in cdsMessage, and pushed either to the data-stream activity's queue or, as
 * JSON, to the session listener. When native streams are explicitly disabled or a reply reports
 * data type 0, onStop, onDummyRequest and handleInput hand everything to a CdsProcessor fallback
 * instead. handleInput adjusts the shared startIndex/endIndex window, the selection and a pending
 * key, and updateFromResponse consumes that key to choose the key sent back to the device. onStart
 * must run before packets arrive, because it creates the window counters and the firstPacket flag
 * that the other methods read.
 */
package com.draronex.appcore.diagnosis;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataMessageDispatcher;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import app.datastream3.DataStreamStateHelper;
import app.datastream3.InputHandler;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;
import app.storage.CdsReferenceStore;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * handleInput, onDummyRequest, sendMessage and updateFromResponse synchronize on this instance,
 * and onRequest's poll branch locks it too, so UI window changes and packet parsing never
 * interleave.
 */
public final class NativeCdsProcessor extends BaseProcessor
        implements InputHandler {
    /**
     * Accumulated page state: header flags plus the full item list merged across windows. onStop
     * drops it on the native path and onStart recreates it.
     */
    public CDSMessage cdsMessage;
    /**
     * startIndex..endIndex is the window the UI shows and the polls request; selectedIndex stays
     * -1 until the UI picks an item, and after that it overrides the device's selection in the
     * reply.
     */
    public AtomicInteger startIndex, endIndex, selectedIndex;
    /**
     * True while the next delivered message starts a new page, which makes it showMode, replaces
     * the item list instead of merging, and sends full JSON. It is cleared after a successful send
     * and set again by onStart, 0xfffc or 0x80 replies, or a merge failure.
     */
    public AtomicBoolean firstPacket;
    /**
     * Holds only the items parsed from the latest reply; buildResultMessage sends these, not the
     * merged list.
     */
    public CDSMessage resultMessage;
    /**
     * Last UI input other than -100; updateFromResponse reads its key to pick the reply key and
     * then consumes it.
     */
    public UserInput pendingKey;
    public int itemCount;
    /**
     * Null until onStart. The fallback checks treat null as supported, while sendMessage's queue
     * path needs an explicit true.
     */
    public Boolean nativeStreamSupported;
    public CdsProcessor fallbackProcessor;
    /**
     * Whether the data-stream view was showing at the last 0xfffc input; onStop resets the window
     * and closes the reference database only when this is set.
     */
    public boolean dataStreamActive;

    /**
     * Item count of the first reply of a page; it caps the window end that polls request.
     */
    public int maxItems;
    /**
     * itemsChanged forces the next reply to reload references; hasCustomValues records whether
     * stored references exist for the current view.
     */
    public AtomicBoolean itemsChanged, hasCustomValues;
    public String diagPath;
    /**
     * Stored references for the current view, keyed by "name(unit)" exactly as updateReferenceInfo
     * writes them.
     */
    public HashMap<String, String> referenceMap = new HashMap<>();
    /**
     * Window used by the last reply, kept so updateReferenceInfo saves ranges only for the items
     * that were on screen.
     */
    public AtomicInteger rangeStart, rangeEnd;
    /**
     * -1 until a non-poll packet arrives; 0 routes everything to the fallback, and 1 sends
     * messages through the dispatcher queue.
     */
    public int dataType;
    /**
     * Set by a 0xfffc input so the next reply answers with key 0xfffc once; a -100 input cancels
     * it.
     */
    public boolean refreshRequested;

    public NativeCdsProcessor(DiagnosisSession session) {
        super(session, 10);
        maxItems = 0;
        itemsChanged = new AtomicBoolean(false);
        hasCustomValues = new AtomicBoolean(false);
        rangeStart = new AtomicInteger(0);
        rangeEnd = new AtomicInteger(0);
        dataType = -1;
        refreshRequested = false;
        // Registers this instance as the dispatcher's input receiver so UI events reach
        // handleInput.
        DataMessageDispatcher.DispatcherHolder.instance.userInput = this;
        fallbackProcessor = new CdsProcessor(session);
    }

    /**
     * Saves each on-screen item's observed range as a stored reference, then reloads referenceMap
     * for the view. An item qualifies when it has a name and unit, realMin and realMax are set,
     * and the device gave no reference text. For example, name "Speed", unit "km/h", realMin "0"
     * and realMax "88" are stored as item "Speed(km/h)" with value "[0, 88]" under
     * diagPath->title.
     */
    public final void updateReferenceInfo() {
        int start = rangeStart.get();
        int end = rangeEnd.get();
        String view = diagPath + "->" + cdsMessage.title;
        LinkedList<CdsReferenceStore.CdsReference> list = new LinkedList<>();
        // A negative rangeStart skips the loop entirely, and the length check below stops it at
        // the end of the list even when rangeEnd runs past.
        for (; start <= end && start >= 0; start++) {
            if (start >= cdsMessage.items.length) {
                break;
            }
            CDSMessage.CDSItem item = cdsMessage.items[start];
            if (item != null && item.name != null && item.unit != null
                    && (!cdsMessage.hasReferenceReal || TextUtils.isEmpty(item.ref))
                    && !TextUtils.isEmpty(item.realMin)
                    && !TextUtils.isEmpty(item.realMax)) {
                CdsReferenceStore.CdsReference ref = new CdsReferenceStore.CdsReference();
                ref.path = view;
                ref.item = item.name + "(" + item.unit + ")";
                ref.value = String.format(Locale.ENGLISH, "[%s, %s]", item.realMin, item.realMax);
                list.add(ref);
            }
        }
        // The store is written only when some item qualified, but the map is reloaded either way,
        // so earlier saves for this view show up too.
        if (list.size() > 0) {
            CdsReferenceStore.CdsReference[] refs = new CdsReferenceStore.CdsReference[list.size()];
            session.appCore.referenceStore.saveReferences(list.toArray(refs));
        }
        referenceMap = session.appCore.referenceStore.getReferences(view);
    }

    @Override
    public final void onStart(int param) {
        // Read on every start, so a configuration change applies from the next page on.
        nativeStreamSupported = session.settings.getConfig().getSupportNativeStream();
        // The fallback is always started, since dataType, which decides the mode, is only known
        // once a data reply arrives.
        fallbackProcessor.onStart(param);
        if (cdsMessage == null) {
            cdsMessage = new CDSMessage();
        }
        // The window counters keep their values across restarts unless onStop reset them; the
        // selection and firstPacket are always reset.
        if (startIndex == null) {
            startIndex = new AtomicInteger(0);
        }
        if (endIndex == null) {
            endIndex = new AtomicInteger(0);
        }
        if (selectedIndex == null) {
            selectedIndex = new AtomicInteger(-1);
        } else {
            selectedIndex.set(-1);
        }
        if (firstPacket == null) {
            firstPacket = new AtomicBoolean(true);
        } else {
            firstPacket.set(true);
        }
        hasCustomValues.set(false);
        itemsChanged.set(false);
        try {
            // Rebases the localized diagnosis path: everything up to and including the first "->"
            // is replaced by the application id, and the result prefixes every reference view key.
            String path = MyExport.getDiagPath(CommonUtils.normalizeLocale(session.packageInfo.getSelectedCulture()));
            int index = path.indexOf("->");
            if (index >= 0) {
                path = session.packageInfo.getApplicationId() + path.substring(index + 2);
            }
            diagPath = path;
        } catch (Exception e) {
            Log.d("PtCdsProcessor", "can not create reference info");
        }

        if (resultMessage == null) {
            resultMessage = new CDSMessage();
        }
    }

    @Override
    public final void onStop(int param) {
        // Precedence makes this (explicitly unsupported) or dataType 0; in that case the fallback
        // owns the stop and this instance's state is left as is.
        if (nativeStreamSupported != null && !nativeStreamSupported || dataType == 0) {
            fallbackProcessor.onStop(param);
            return;
        }
        cdsMessage = null;
        pendingKey = null;
        hasCustomValues.set(false);
        itemsChanged.set(false);
        referenceMap = null;
        // The window, counters and reference database are reset only when the stream view was
        // showing at the last 0xfffc input and still is.
        if (dataStreamActive && DataStreamStateHelper.isDataStreamShown()) {
            firstPacket.set(true);
            startIndex.set(0);
            endIndex.set(0);
            itemCount = 0;
            resultMessage = null;
            maxItems = 0;
            refreshRequested = false;
            Log.d("PtCdsProcessor", ">>>>>>>>>>>>>cds exit,start finish data stream");
            DataStreamStateHelper.resetStream();
            CdsReferenceStore store = session.appCore.referenceStore;
            SQLiteDatabase db = store.database;
            if (db != null && db.isOpen()) {
                store.database.close();
            }
        }
        dataStreamActive = false;
    }

    @Override
    public final void onRequest(DAVMServiceClient sc, Packet pkt, DAVMNotification dn) {
        // Mode 0xff marks a poll from the device; any other mode carries item records to parse.
        if (pkt.getHeader().getControl().getMode() == 0xff) {
            // Ask the device for the currently visible item window
            synchronized (NativeCdsProcessor.this) {
                int start = startIndex.get();
                // Requests one past endIndex, capped by the page size; for example, window 0..7
                // with maxItems 5 sends start 0 and end 5.
                int end = endIndex.get() + 1;
                end = end > maxItems ? maxItems : end;
                pkt.getHeader().getControl().setStart(start);
                pkt.getHeader().getControl().setEnd(end);
                // Key 0xfff9 matches the default reply key of updateFromResponse, and the payload
                // is cleared before the packet is serialized into the session buffer and sent.
                pkt.getHeader().getControl().setKey(0xfff9);
                pkt.setPayload(null);
                pkt.writeTo(session.buffer);
                session.parameter.setMessageContent(ByteBufUtil.getBytes(session.buffer));
                session.parameter.setMessageTime(new Date());
                session.sendDavmRequest();
            }
        } else {
            updateFromResponse(sc, pkt);
        }
    }

    @Override
    public final synchronized void onDummyRequest(DavmServiceClient sc, Packet pkt, DummyDAVMNotification dn) {
        // Poll packets leave dataType unchanged, so the mode set by the last data reply also
        // governs polls.
        if (pkt.getHeader().getControl().getMode() != 0xff) {
            dataType = pkt.getHeader().getControl().getDataType();
        }
        if (nativeStreamSupported != null && !nativeStreamSupported || dataType == 0) {
            fallbackProcessor.onRequest(null, pkt, null);
            return;
        }
        // Neither onRequest nor updateFromResponse reads the client or notification arguments, so
        // passing null is harmless here.
        onRequest(null, pkt, null);
    }

    @Override
    public final synchronized boolean handleInput(UserInput input) {
        if (nativeStreamSupported != null && !nativeStreamSupported || dataType == 0) {
            fallbackProcessor.handleInput(input);
            return true;
        }
        // Returns before pendingKey is replaced, so an earlier pending key survives a -100.
        if (input.key == -100) {
            refreshRequested = false;
            return true;
        }

        pendingKey = input;
        boolean hasIndices = input.values != null && input.values.length > 0;
        Log.d("dbg", ">>>>>>>>>>>>>select:key=" + input.key + "," + JSON.toJSONString(input.values));
        // Publishes the merged list to the session; the refresh flag makes the next reply answer
        // with 0xfffc.
        if (input.key == 0xfffc) {
            session.cdsMessage = cdsMessage;
            refreshRequested = true;
            dataStreamActive = DataStreamStateHelper.isDataStreamShown();
            return true;
        } else if (input.key == -3) {
            if (cdsMessage == null || cdsMessage.items == null || cdsMessage.items.length == 0) {
                return true;
            }
            updateReferenceInfo();
            applyCustomValues();
            itemsChanged.set(true);
            return true;
        } else if (!hasIndices || input.key != -1) {
            // Without exactly two values, the window resets to start 0 and end min(count, 8); for
            // example, 12 values give 0..8 and 3 give 0..3. With no values only the start is
            // reset.
            if (!hasIndices || input.values.length != 2) {

                startIndex.set(0);
                if (input.values != null) {
                    Log.d("dbg", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.values));
                    endIndex.set(input.values.length > 8 ? 8 : input.values.length);
                }
                return true;
            }
            // A -2 input carries "start" and "end" strings. pendingKey is this same input, so
            // consuming it keeps -2 from ever being used as a reply key.
            if (input.key == -2) {
                startIndex.set(Integer.valueOf(input.values[0]));
                endIndex.set(Integer.valueOf(input.values[1]));
                UserInput pending = pendingKey;
                if (pending == null) {
                    return true;
                }
                pending.consumeKey();
            } else if (input.key == 128) {
                startIndex.set(0);
                if (input.values != null) {
                    endIndex.set(input.values.length > 8 ? 8 : input.values.length);
                }
                Log.d("dbg", ">>>>>>>>>>>>>select:" + JSON.toJSONString(input.values));
            }
            return true;
        }
        // The first value becomes the selection reported in the next reply; the key itself is
        // consumed.
        selectedIndex.set(Integer.valueOf(input.values[0]));
        UserInput pending = pendingKey;
        if (pending == null) {
            return true;
        }
        pending.consumeKey();
        return true;
    }

    /**
     * Copies stored references onto items whose "name(unit)" matches, only when references exist
     * for the view; items with no match keep their current custom value.
     */
    public final void applyCustomValues() {
        if (!hasCustomValues.get()) {
            return;
        }

        if (cdsMessage.items == null || cdsMessage.items.length == 0) {
            return;
        }

        if (referenceMap.isEmpty()) {
            return;
        }

        for (int i = 0; i < cdsMessage.items.length; i++) {
            CDSMessage.CDSItem item = cdsMessage.items[i];
            if (item == null) {
                continue;
            }
            String key = item.name + "(" + item.unit + ")";
            if (referenceMap.containsKey(key)) {
                cdsMessage.items[i].custom = referenceMap.get(key);
            }
        }
    }


    /**
     * Delivers a built message to the stream activity's queue (data type 1 with native streams
     * explicitly on) or as JSON through the session listener. Either way it then feeds the merged
     * cdsMessage, not the message, to any running recorders.
     */
    public final synchronized void sendMessage(CDSMessage message) {
        // Code 102 only matters in the listener branch, which dataType 1 reaches when
        // nativeStreamSupported is not explicitly true.
        int code = dataType == 1 ? 102 : 10;
        boolean sent = false;
        if (dataType == 1
                && nativeStreamSupported != null && nativeStreamSupported) {
            // With the app in the background and the session locked, the stream activity is
            // launched. The busy flag, checked and set under its own lock, stops repeated launches
            // unless the main activity is on top.
            if (!DataStreamStateHelper.isAppOnTop() && session.locked) {
                boolean onTop = DataStreamStateHelper.isMainActivityOnTop();
                AtomicBoolean flag = DataStreamStateHelper.busy;
                synchronized (flag) {
                    if (onTop || !flag.get()) {
                        DataStreamActivity.start();
                        flag.set(true);
                    }
                }
            }
            if (message.showMode) {
                Log.d("dbg", ">>>>>>>>>>>>>>>\u65b0\u9875\u9762");
            }
            // The queue may refuse the message, so it is retried up to 50 more times 200 ms apart;
            // a full queue can hold this synchronized method for about 10 seconds.
            sent = DataMessageDispatcher.DispatcherHolder.instance.messageQueue.add(message);
            int count = 0;
            while (!sent && count < 50) {
                sent = DataMessageDispatcher.DispatcherHolder.instance.messageQueue.add(message);
                ++count;
                if (sent) {
                    break;
                }
                CommonUtils.sleepQuietly(200);
            }
            if (!sent) {
                Log.d("dbg", ">>>>>>>>>>>>>>>\u53d1\u9001\u5931\u8d25");
            }
            // A new page resets the window to its first items through handleInput; for example, 20
            // items give input -2 with "0","8". That input also replaces pendingKey and consumes
            // itself.
            if (message.showMode) {
                int total = 0;
                if (message.items != null) {
                    total = message.items.length < 8 ? message.items.length : 8;
                }
                String[] arr = new String[]{"0", "" + Math.min(total, 8)};
                Log.d("cds", ">>>>>>>>>>>>>>>>>>>>>UserInput:" + arr[0] + "-" + arr[1]);
                handleInput(new BaseProcessor.UserInput(-2, arr));
            }
            // firstPacket clears only after a successful enqueue, so after a refused first page
            // the next reply is again treated as a new page.
            if (sent && firstPacket.get()) {
                firstPacket.set(false);
            }
        } else {
            String json;
            // The first message of a page carries full JSON; later ones use the toJsonString(true)
            // form.
            if (firstPacket.get()) {
                json = message.toJsonString();
                firstPacket.set(false);
            } else {
                json = message.toJsonString(true);
            }
            session.message.setBody(json);
            session.message.setCode(code);
            session.notifyListener();
        }

        if (session.cdsRecorder != null && session.cdsRecorder.isStarted()) {
            session.cdsRecorder.pushCdsMessage(cdsMessage);
        }

        if (session.csvRecorder != null && session.csvRecorder.isStarted()) {
            session.csvRecorder.pushCdsMessage(cdsMessage);
        }
    }

    /**
     * Returns a shallow copy of the array, or null for a null or empty array; the CDSItem objects
     * themselves stay shared with the source.
     */
    public final CDSMessage.CDSItem[] cloneItems(CDSMessage.CDSItem[] items) {
        if (items == null || items.length <= 0) {
            return null;
        }
        return items.clone();
    }


    /**
     * Combines the header fields of the merged cdsMessage with the items of the latest reply only.
     * The array clone is shallow, so later edits to msg.items elements also change resultMessage's
     * items. With no parsed items it returns an empty array.
     */
    public final CDSMessage buildResultMessage() {
        CDSMessage msg = new CDSMessage();
        msg.title = cdsMessage.title;
        msg.hasHelpBtn = cdsMessage.hasHelpBtn;
        msg.hasUserBtn1 = cdsMessage.hasUserBtn1;
        msg.hasUserBtn2 = cdsMessage.hasUserBtn2;
        msg.hasReference = cdsMessage.hasReference;
        msg.hasReferenceReal = cdsMessage.hasReferenceReal;
        msg.userBtn1Text = cdsMessage.userBtn1Text;
        msg.userBtn2Text = cdsMessage.userBtn2Text;

        msg.winLeftIndex = cdsMessage.winLeftIndex;
        msg.winRightIndex = cdsMessage.winRightIndex;

        msg.showRefBtn = cdsMessage.showRefBtn;
        msg.showMode = cdsMessage.showMode;
        if (resultMessage.items != null) {
            msg.items = resultMessage.items.clone();
        } else {
            msg.items = new CDSMessage.CDSItem[0];
        }
        return msg;
    }

    // Builds a float format keeping as many decimals as the given value has
    public final String formatPattern(String val) {
        // For example, "12.50" has two digits after the dot and yields "%.2f", and "800" yields
        // "%.0f".
        int decimals = 0;
        int dot = val.indexOf('.');
        if (dot >= 0) {
            dot = val.length() - dot - 1;
        }
        decimals = dot < 0 ? 0 : dot;
        return String.format(Locale.ENGLISH, "%%.%df", decimals);
    }

    /**
     * Returns null for empty text or text that neither parse accepts; callers take null to mean
     * the value is shown as text.
     */
    public final Float parseFloatOrNull(String val) {
        if (TextUtils.isEmpty(val)) {
            return null;
        }
        Float fval = null;
        try {
            fval = Float.parseFloat(val);
        } catch (NumberFormatException e) {
            try {
                fval = Integer.parseInt(val) * 1.0f;
            } catch (NumberFormatException ignored) {
            }
        }
        return fval;
    }

    /**
     * Parses a data reply. Header flags and item records fill a fresh resultMessage list; the
     * first reply of a page replaces cdsMessage.items, and later replies merge into it by hexid.
     * The built message is then sent and the device gets its reply key. A parse or merge failure
     * suppresses the send, but the reply key is still sent.
     */
    public final synchronized void updateFromResponse(DAVMServiceClient sc, Packet pkt) {
        int start = startIndex.get(), end = endIndex.get();
        // An empty or inverted window is widened to 8 items, so 0..0 becomes 0..8. Only
        // rangeStart/rangeEnd and the merge see this; startIndex and endIndex stay unchanged.
        if (start >= end) {
            end = start + 8;
        }
        rangeStart.set(start);
        rangeEnd.set(end);
        cdsMessage.title = CommonUtils.escapeString(pkt.getHeader().getTitle());
        int flags = pkt.getHeader().getControl().getFlags();
        // Flag bit 1 is the help button, and bits 2 and 4 are the two user buttons; flags 5 shows
        // help and button 2.
        cdsMessage.hasHelpBtn = (flags & 1) > 0;
        cdsMessage.hasUserBtn1 = (flags & 2) > 0;
        cdsMessage.hasUserBtn2 = (flags & 4) > 0;
        cdsMessage.hasReference = pkt.getHeader().getTag().equals("@REFERENCE");
        cdsMessage.hasReferenceReal = cdsMessage.hasReference;
        int count = pkt.getHeader().getControl().getItemCount();
        // References reload when -3 asked for it, when there is no stored list yet, or when the
        // item count differs from the stored list.
        boolean reload = itemsChanged.get() || cdsMessage.items == null
                || cdsMessage.items.length != count;
        itemsChanged.set(false);
        if (reload) {
            String view = diagPath + "->" + cdsMessage.title;
            hasCustomValues.set(getContext().getAppCore().getReferenceStore().countReferences(view) > 0);
            if (referenceMap != null) {
                referenceMap = null;
            }
            referenceMap = getContext().getAppCore().getReferenceStore().getReferences(view);
        }
        // maxItems is set by a page's first reply; later replies keep it even when they carry
        // fewer items.
        cdsMessage.showMode = firstPacket.get();
        itemCount = count;
        if (cdsMessage.showMode) {
            maxItems = count;
        }
        boolean dataUpdated = true;
        if (count > 0) {
            if (resultMessage != null && resultMessage.items != null) {
                resultMessage.items = null;
            }

            // A new array is allocated each time, so the null check below always creates fresh
            // items and nothing is shared with earlier replies.
            resultMessage.items = new CDSMessage.CDSItem[count];
            final CDSMessage.CDSItem[] itemList = resultMessage.items;
            PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
            final PacketBytes.ByteReader br = reader;
            br.wrap(pkt.getPayload(), pkt.getPayloadOffset());

            for (int i = 0; i < itemCount; i++) {
                if (itemList[i] == null) {
                    itemList[i] = new CDSMessage.CDSItem();
                }
                // Each record is read in the order pgId bytes, name, value, unit, help. hexid
                // holds the decimal text of pgId and is the key that matches items across replies;
                // id is the position in this reply.
                byte[] pgIdBytes = br.readBytes();
                itemList[i].id = "" + i;
                itemList[i].pgId = PacketBytes.bytesToLong(pgIdBytes);
                itemList[i].name = br.readString("UTF-8");
                itemList[i].hexid = "" + itemList[i].pgId;
                itemList[i].value = br.readString("UTF-8");
                itemList[i].unit = br.readString("UTF-8");
                itemList[i].help = br.readString("UTF-8");
                try {
                    if (hasCustomValues.get()) {
                        // On reload, custom values start empty. Otherwise they come from the
                        // stored item at the same position, which exists because reload is false
                        // only when the counts match.
                        itemList[i].custom = reload ? "" : cdsMessage.items[i].custom;
                    }
                    // Numeric values get display bounds 10% either side, printed with the value's
                    // decimals, and for negatives the factors swap so min stays below max. "20"
                    // gives min "18" and max "22"; "-20" gives min "-22" and max "-18". realMin
                    // and realMax start at the value itself and widen during merges.
                    Float fval = parseFloatOrNull(itemList[i].value);
                    if (fval != null) {
                        String pattern = formatPattern(itemList[i].value);
                        if (fval < 0) {
                            itemList[i].min = String.format(Locale.ENGLISH,
                                    pattern, fval * 1.1f);
                            itemList[i].max = String.format(Locale.ENGLISH,
                                    pattern, fval * 0.9f);
                        } else {
                            itemList[i].max = String.format(Locale.ENGLISH,
                                    pattern, fval * 1.1f);
                            itemList[i].min = String.format(Locale.ENGLISH,
                                    pattern, fval * 0.9f);
                        }
                        itemList[i].realMin = itemList[i].value;
                        itemList[i].realMax = itemList[i].value;
                        itemList[i].text = null;
                    } else {
                        itemList[i].min = null;
                        itemList[i].max = null;
                        itemList[i].realMin = null;
                        itemList[i].realMax = null;
                        itemList[i].text = itemList[i].value;
                    }
                } catch (Exception e) {
                    dataUpdated = false;
                }
            }
            if (dataUpdated) {
                // The string after the item records is read and dropped; the next two are the user
                // button labels.
                br.readString("UTF-8");
                cdsMessage.userBtn1Text = br.readString("UTF-8");
                cdsMessage.userBtn2Text = br.readString("UTF-8");
                // Reference replies add a ref, min, max triple per item. The shown text combines
                // them: ref "OK" with min "1" and max "3" gives "OK\n[1, 3]", and equal min and
                // max "2" give "[2]".
                if (cdsMessage.hasReferenceReal) {
                    int validCount = 0;
                    for (int i = 0; i < itemCount; i++) {
                        String ref = br.readString("UTF-8");
                        String min = br.readString("UTF-8");
                        String max = br.readString("UTF-8");
                        itemList[i].refValue = ref;
                        itemList[i].refMin = min;
                        itemList[i].refMax = max;
                        String refText = !TextUtils.isEmpty(ref) ? ref : null;
                        if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                            String range = min.equals(max) ? min : min + ", " + max;
                            if (TextUtils.isEmpty(refText)) {
                                refText = "[" + range + "]";
                            } else {
                                refText += "\n[" + range + "]";
                            }
                        }
                        itemList[i].ref = refText;
                        if (!TextUtils.isEmpty(ref)
                                || (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max))) {
                            ++validCount;
                        }
                    }
                    // showRefBtn is set whenever some item has neither a reference nor a full
                    // range, and cleared otherwise.
                    cdsMessage.showRefBtn = validCount != itemCount;
                } else {
                    cdsMessage.showRefBtn = true;
                }
                try {
                    // A new page replaces the list with a copy of the parsed items and applies the
                    // stored custom values.
                    if (cdsMessage.showMode) {
                        cdsMessage.items = cloneItems(itemList);
                        applyCustomValues();
                    } else {
                        // Merge the received window into the full item list
                        if (start < 0) {
                            start = 0;
                        }
                        for (int i = 0; i < itemList.length; i++) {
                            int j = start;
                            for (; j <= end; j++) {
                                if (j >= cdsMessage.items.length) {
                                    break;
                                }
                                if (!itemList[i].hexid.equals(cdsMessage.items[j].hexid)) {
                                    continue;
                                }
                                // Numeric bounds only grow: a stored realMax "30" with a new value
                                // "25" keeps realMax "30", reprinted with the new value's
                                // decimals. A bound that fails to parse is left as parsed.
                                Float fval = parseFloatOrNull(itemList[i].value);
                                if (fval != null) {
                                    String pattern = formatPattern(itemList[i].value);
                                    if (!TextUtils.isEmpty(cdsMessage.items[j].realMax)) {
                                        try {
                                            float max = Float.parseFloat(itemList[i].realMax);
                                            float cmax = Float.parseFloat(cdsMessage.items[j].realMax);
                                            if (max < cmax) {
                                                itemList[i].realMax = String.format(Locale.ENGLISH,
                                                        pattern, cmax);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (!TextUtils.isEmpty(cdsMessage.items[j].realMin)) {
                                        try {
                                            float min = Float.parseFloat(itemList[i].realMin);
                                            float cmin = Float.parseFloat(cdsMessage.items[j].realMin);
                                            if (min > cmin) {
                                                itemList[i].realMin = String.format(Locale.ENGLISH,
                                                        pattern, cmin);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (!TextUtils.isEmpty(cdsMessage.items[j].max)) {
                                        try {
                                            float max = Float.parseFloat(itemList[i].max);
                                            float cmax = Float.parseFloat(cdsMessage.items[j].max);
                                            if (max < cmax) {
                                                itemList[i].max = String.format(Locale.ENGLISH,
                                                        pattern, cmax);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (!TextUtils.isEmpty(cdsMessage.items[j].min)) {
                                        try {
                                            float min = Float.parseFloat(itemList[i].min);
                                            float cmin = Float.parseFloat(cdsMessage.items[j].min);
                                            if (min > cmin) {
                                                itemList[i].min = String.format(Locale.ENGLISH,
                                                        pattern, cmin);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // Text items gather distinct states, so stored "OFF" followed
                                    // by "ON" becomes "OFF|ON", and a state already contained is
                                    // not added again. With no stored text, the parsed text for
                                    // the same hexid is taken.
                                    String text = "";
                                    if (TextUtils.isEmpty(cdsMessage.items[j].text)) {
                                        for (int k = 0; k < itemList.length; k++) {
                                            if (cdsMessage.items[j].hexid.equals(itemList[k].hexid)) {
                                                text = itemList[k].text;
                                                break;
                                            }
                                        }
                                    } else {
                                        try {
                                            text = cdsMessage.items[j].text;
                                            if (text.indexOf(itemList[i].text) < 0) {
                                                text += "|";
                                                text += itemList[i].text;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    itemList[i].text = text;
                                }
                                break;
                            }
                        }
                        // Copies into every stored item with the same hexid anywhere in the list.
                        // Bounds and reference ranges are overwritten only by non-empty values, so
                        // a text reply keeps earlier numeric bounds.
                        for (int i = 0; i < itemList.length; i++) {
                            for (int j = 0; j < cdsMessage.items.length; j++) {
                                if (cdsMessage.items[j].hexid.equals(itemList[i].hexid)) {
                                    cdsMessage.items[j].hexid = itemList[i].hexid;
                                    cdsMessage.items[j].pgId = itemList[i].pgId;
                                    cdsMessage.items[j].id = itemList[i].id;
                                    cdsMessage.items[j].name = itemList[i].name;
                                    cdsMessage.items[j].value = itemList[i].value;
                                    cdsMessage.items[j].unit = itemList[i].unit;
                                    cdsMessage.items[j].help = itemList[i].help;
                                    cdsMessage.items[j].ref = itemList[i].ref;
                                    if (!TextUtils.isEmpty(itemList[i].min)) {
                                        cdsMessage.items[j].min = itemList[i].min;
                                    }
                                    if (!TextUtils.isEmpty(itemList[i].max)) {
                                        cdsMessage.items[j].max = itemList[i].max;
                                    }
                                    if (!TextUtils.isEmpty(itemList[i].realMin)) {
                                        cdsMessage.items[j].realMin = itemList[i].realMin;
                                    }
                                    if (!TextUtils.isEmpty(itemList[i].realMax)) {
                                        cdsMessage.items[j].realMax = itemList[i].realMax;
                                    }
                                    if (!TextUtils.isEmpty(itemList[i].refMin)) {
                                        cdsMessage.items[j].refMin = itemList[i].refMin;
                                    }
                                    if (!TextUtils.isEmpty(itemList[i].refMax)) {
                                        cdsMessage.items[j].refMax = itemList[i].refMax;
                                    }
                                    cdsMessage.items[j].refValue = itemList[i].refValue;
                                    cdsMessage.items[j].text = itemList[i].text;
                                    cdsMessage.items[j].custom = itemList[i].custom;
                                    break;
                                }
                            }
                        }
                    }
                    // The reference button shows when the device sent references or stored ones
                    // exist for the view.
                    cdsMessage.hasReference = cdsMessage.hasReferenceReal
                            || hasCustomValues.get();
                } catch (Exception e) {
                    dataUpdated = false;
                    firstPacket.set(true);
                    Log.d("PtCdsProcessor", "can not merge cds items", e);
                }
            }
        } else {
            // A reply with no items clears the UI selection.
            selectedIndex.set(-1);
        }
        // A device value of 65535 means no selection and maps to 0; a UI selection above -1
        // overrides either.
        int selIdx = pkt.getHeader().getControl().getSelectedIndex() != 65535
                ? pkt.getHeader().getControl().getSelectedIndex() : 0;
        if (selectedIndex.get() > -1) {
            selIdx = selectedIndex.get();
        }
        if (dataUpdated) {
            // The message reports startIndex/endIndex, not the widened range used for the merge.
            cdsMessage.winLeftIndex = startIndex.get();
            cdsMessage.winRightIndex = endIndex.get();
            CDSMessage msg = buildResultMessage();
            if (msg.items != null) {
                for (int i = 0; i < msg.items.length; i++) {
                    // Items without a device reference show the stored custom value instead.
                    if (TextUtils.isEmpty(msg.items[i].ref)) {
                        if (hasCustomValues.get()) {
                            msg.items[i].ref = msg.items[i].custom;
                        }
                    }
                }
            }
            sendMessage(msg);
        }
        // The merged list is published to the session even when this reply was not sent on.
        getContext().setCdsMessage(cdsMessage);
        // The reply key is 0xfffc when a refresh was asked for, otherwise a pending non-negative
        // key other than 0xfff9, else 0xfff9. Negative keys such as -2 or -1 never become reply
        // keys.
        int replyKey = 0xfff9;
        if (pendingKey != null && pendingKey.hasKey()) {
            if (pendingKey.getKey() == 0xfffc || refreshRequested) {
                refreshRequested = false;
                replyKey = 0xfffc;
            } else if (pendingKey.getKey() != 0xfff9 && pendingKey.getKey() >= 0) {
                replyKey = pendingKey.getKey();
            }
            pendingKey.consumeKey();
        } else if (refreshRequested) {
            refreshRequested = false;
            replyKey = 0xfffc;
        }

        // 0x80 can only come from a pending key-128 input, so pendingKey is set here. Its values
        // go out sorted as 16-bit indices after a header with key 0xffed and their count; a
        // selection of 7,2 writes 2 then 7. The next reply then starts a new page.
        if (replyKey == 0x80) {
            firstPacket.set(true);

            int[] selected = pendingKey.getIntValues();
            int expectedItemCount = selected.length;
            pkt.getHeader().getControl().setKey(0xffed);
            pkt.getHeader().getControl().setItemCount(expectedItemCount);
            pkt.getHeader().writeTo(getContext().getBuffer());
            Arrays.sort(selected);
            String selectedText = "";
            for (int i = 0; i < expectedItemCount; i++) {
                int index = selected[i];
                getContext().getBuffer().writeShort(index);
                selectedText += index + ",";
            }
            Log.d("CDS", ">>>>>>>>>>" + selectedText);
            getContext().getParameter().setMessageTime(new Date());
            getContext().getParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getBuffer()));
            getContext().sendDavmRequest();
        } else {
            // Key 0xfffc also starts a new page. Every non-0x80 reply goes through unlockUsedByCds
            // with the packet's serial and the chosen selection index.
            if (replyKey == 0xfffc) {
                firstPacket.set(true);
            }
            getContext().unlockUsedByCds(replyKey, pkt.getHeader().getControl().getSerial(),
                    selIdx);
        }
    }
}
