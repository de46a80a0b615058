/*
 * Drives one paged screen of named values with units for a diagnosis session. It asks the device
 * for a window of items, parses each reply into a message, and sends that message to the session
 * result and to any started recorders. onStart creates the window counters and messages that the
 * request and response paths read, and onStop drops them again. handleInput records the user's
 * window, debug code or reference actions in shared atomic fields, and keys it leaves pending
 * become the next step at the end of processCdsResponse. templateMessage is refilled from each
 * reply, while currentMessage holds the merged result, which is copied before it is sent; value
 * ranges seen on screen can be saved as stored references and are shown where the device gives
 * none.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import app.pelnezo.DavmServiceClient;
import app.storage.CdsReferenceStore;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import app.bluetooth2.Packet;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CdsProcessor extends BaseProcessor {
    /**
     * Stored reference text keyed as "name(unit)" for the current page path; set to null by onStop
     * and reloaded on the next page rebuild or reference save.
     */
    public HashMap<String, String> customValues;
    /**
     * Page-path prefix built in onStart; references for a page are stored under this prefix, "->"
     * and the message title.
     */
    public String referencePrefix;
    /**
     * Last input from handleInput; a key still pending on it becomes the next step in
     * processCdsResponse.
     */
    public UserInput request;
    /**
     * Requested first item of the window; reset to 0 on default input and on rollback.
     */
    public AtomicInteger leftIndex;
    /**
     * One-shot flag that puts the next processed reply in show mode; set by a trace step and
     * cleared after every reply.
     */
    public AtomicBoolean forceRefresh = new AtomicBoolean(false);
    /**
     * Set after a reference save so the next reply rebuilds the items and reloads stored
     * references; a rebuild clears it.
     */
    public AtomicBoolean cacheValid = new AtomicBoolean(false);
    /**
     * Merged result of the replies since the last rebuild; only copies of it are sent or stored in
     * the session.
     */
    public CDSMessage currentMessage;
    /**
     * True when the reference store holds entries for the current page path; stored references are
     * applied only while it is set.
     */
    public AtomicBoolean hasStoredRef = new AtomicBoolean(false);
    /**
     * Flag from the last reply's fixed header; a value of 1 switches the result code in
     * sendMessage.
     */
    public int responseType = -1;
    /**
     * Requested last item of the window; 0 lets onRequest choose a default end.
     */
    public AtomicInteger rightIndex;
    /**
     * Set by a rollback input so the next processed reply picks the rollback step even with no
     * pending key.
     */
    public boolean finished = false;
    /**
     * Code reported instead of the device's next code while it is 0 or more; -1 means none.
     */
    public AtomicInteger forcedCode;
    /**
     * Inclusive item window, with rangeEnd, used by the last processed reply; a reference save
     * covers only these items.
     */
    public AtomicInteger rangeStart = new AtomicInteger(0);
    /**
     * Scratch message refilled from each reply before it is merged into currentMessage.
     */
    public CDSMessage templateMessage;
    public AtomicInteger rangeEnd = new AtomicInteger(0);
    /**
     * Item count of the last reply; a change marks a new page.
     */
    public int itemCount;
    /**
     * True until the first message of a page is sent; that one is serialized with the no-argument
     * toJsonString.
     */
    public AtomicBoolean firstRequest;
    public CdsProcessor(DiagnosisSession context) {
        super(context,KEY_FOR_CDS);
        this.customValues = new HashMap<String, String>();
    }

    /**
     * Keeps existing counters and messages across restarts but resets the forced code and the
     * first-request, stored-reference and cache flags.
     */
    @Override
    public final void onStart(int serial) {
        if (this.currentMessage == null) {
            this.currentMessage = new CDSMessage();
        }
        if (this.leftIndex == null) {
            this.leftIndex = new AtomicInteger(0);
        }
        if (this.rightIndex == null) {
            this.rightIndex = new AtomicInteger(0);
        }
        if (this.forcedCode == null) {
            this.forcedCode = new AtomicInteger(-1);
        } else {
            this.forcedCode.set(-1);
        }

        if (this.firstRequest == null) {
            firstRequest = new AtomicBoolean(true);
        } else {
            firstRequest.set(true);
        }
        hasStoredRef.set(false);
        cacheValid.set(false);
        try {
            // Text up to and including the first "->" of the diag path is replaced by the
            // application id, so "A->B" becomes the id followed by "B". On failure the previous
            // prefix stays, which is null on the first start.
            String pathName = MyExport.getDiagPath(CommonUtils.localeCountry(context.packageInfo.getSelectedCulture()));
            int searchLen = 2;
            int searchIdx = pathName.indexOf("->");
            if (searchIdx >= 0) {
                pathName = context.packageInfo.getApplicationId() + pathName.substring(searchIdx + searchLen);
            }
            referencePrefix = pathName;
        } catch (Exception ex) {
            Log.d("PtCdsProcessor", "can not create reference info");
        }
        if (this.templateMessage == null) {
            templateMessage = new CDSMessage();
        }
    }

    /**
     * Keeps the window counters; onStart recreates the messages, while customValues stays null
     * until a page rebuild or reference save loads it.
     */
    @Override
    public final void onStop(int serial) {
        currentMessage = null;
        request = null;
        templateMessage = null;
        hasStoredRef.set(false);
        firstRequest.set(true);
        cacheValid.set(false);
        customValues = null;
    }

    /**
     * Returns true on every path; only the debug input with a value and the two-value range input
     * consume their key here, and other keys stay pending for processCdsResponse.
     */
    @Override
    public final boolean handleInput(UserInput request) {
        this.request = request;
        boolean hasValue = request.values != null && request.values.length > 0;
        // Publishes the current message to the session at once; finished also makes the next
        // processed reply choose the rollback step.
        if (request.key == KEY_CDS_ROLLBACK) {
            context.cdsMessage = currentMessage;
            this.finished = true;
            return true;
        }
        // Saves the observed realMin and realMax of each windowed item that lacks a device
        // reference as a stored reference for this page.
        if (request.key == KEY_CDS_CREATEREF) {
            if (currentMessage == null) {
                return true;
            }

            if (currentMessage.items == null || currentMessage.items.length == 0) {
                return true;
            }

            int startIndex = rangeStart.get();
            int endIndex = rangeEnd.get();

            String path = referencePrefix + "->" + currentMessage.title;
            List<CdsReferenceStore.CdsReference> tempList = new LinkedList<CdsReferenceStore.CdsReference>();
            // Covers rangeStart to rangeEnd inclusive and stops at the first index outside the
            // item array, so a negative start saves nothing.
            for (int i = startIndex; i <= endIndex; i++) {
                if (i < 0 || i >= currentMessage.items.length) {
                    break;
                }
                CDSMessage.CDSItem item = currentMessage.items[i];
                if (item == null || item.name == null || item.unit == null) {
                    continue;
                }
                // True when the page has no device references, or has them but this item's ref
                // text is empty.
                if (currentMessage.hasReferenceReal && TextUtils.isEmpty(item.ref) || !currentMessage.hasReferenceReal) {
                    if (TextUtils.isEmpty(item.realMin) || TextUtils.isEmpty(item.realMax)) {
                        continue;
                    }
                    CdsReferenceStore.CdsReference reference = new CdsReferenceStore.CdsReference();
                    reference.path = path;
                    reference.item = item.name + "(" + item.unit + ")";
                    // E.g. realMin "12.1" and realMax "14.0" store "[12.1, 14.0]" under the item
                    // key "name(unit)", the same key fillCustomValues looks up.
                    reference.value = String.format(Locale.ENGLISH, "[%s, %s]", item.realMin, item.realMax);
                    tempList.add(reference);
                    continue;
                }
            }
            if (tempList.size() > 0) {
                CdsReferenceStore.CdsReference[] references = new CdsReferenceStore.CdsReference[tempList.size()];
                context.appCore.referenceStore.saveReferences(tempList.toArray(references));
            }
            // fillCustomValues writes only if hasStoredRef was already set by an earlier page
            // rebuild, since this branch does not update it.
            customValues = context.appCore.referenceStore.getReferences(path);
            fillCustomValues();
            // Makes the next reply rebuild the page and recount stored references.
            cacheValid.set(true);
            return true;
        }

        if (hasValue && request.key == KEY_CDS_DEBUG) {
            // Integer.valueOf throws NumberFormatException on non-numeric text; the code stays in
            // force until onStart or an empty page resets it.
            forcedCode.set(Integer.valueOf(request.values[0]));
        } else if (hasValue && request.key == KEY_CDS_RANGE) {
            // A range needs exactly two values; otherwise the key stays pending and the window is
            // unchanged.
            if (request.values.length != 2) {
                return true;
            }
            int code = Integer.valueOf(request.values[0]).intValue();
            leftIndex.set(code);
            int code2 = Integer.valueOf(request.values[1]).intValue();
            rightIndex.set(code2);
        } else if (request.key == KEY_STATUS_TRACE) {
            return true;
        } else {
            // Any other input, including debug or range keys without values, restarts the window
            // at 0 with its end at the value count capped at 8: 12 values give 0..8, 3 values give
            // 0..3. A null value array leaves rightIndex as it was.
            int MAX_ITEM_PER_WINDOWS = 8;
            leftIndex.set(0);
            if (request.values != null) {
                rightIndex.set(request.values.length > MAX_ITEM_PER_WINDOWS ? MAX_ITEM_PER_WINDOWS : request.values.length);
                return true;
            } else {
                return true;
            }
        }
        this.request.consumeKey();
        return true;
    }

    /**
     * A packet with command 0xFF is answered by sending a window request; any other packet is
     * treated as a reply and parsed.
     */
    @Override
    public final void onRequest(DAVMServiceClient paramServiceClient, Packet paramLocalMessage, DAVMNotification paramNotification) {
        int MAX_ITEM_PER_WINDOWS = 8;
        if (paramLocalMessage.getFrame().getHeader().getCommand() == 0xFF) {
            // Same monitor as processCdsResponse and sendMessage, so a window request is not built
            // while a reply is being merged.
            synchronized (this) {
                int newLeftIndex = 0;
                int finalRight;
                // Clamps the window to the last item count: with 20 items and rightIndex 0 the end
                // becomes 8 and is stored, with 5 items rightIndex becomes 5, and a start beyond
                // the count falls back to 0.
                if (this.itemCount > 0) {
                    int index = leftIndex.get();
                    int right = rightIndex.get();
                    if (index < this.itemCount) {
                        newLeftIndex = index;
                    }
                    if (right < this.itemCount) {
                        if (this.itemCount > MAX_ITEM_PER_WINDOWS) {
                            if (right == 0) {
                                finalRight = MAX_ITEM_PER_WINDOWS;
                                rightIndex.set(finalRight);
                            } else {
                                finalRight = right;
                            }
                        } else {
                            rightIndex.set(this.itemCount);
                            finalRight = this.itemCount;
                        }
                    } else {
                        finalRight = this.itemCount;
                    }
                } else {
                    finalRight = 0;
                }
                // The end sent is one past the chosen index, capped at the item count: 20 items
                // and end 8 send 0..9, 5 items send 0..5, no items send 0..0.
                finalRight += 1;
                finalRight = finalRight > this.itemCount ? this.itemCount : finalRight;
                paramLocalMessage.getFrame().getHeader().setStartIndex(newLeftIndex);
                paramLocalMessage.getFrame().getHeader().setEndIndex(finalRight);
                // Rewritten as command 65529 with no data and sent through the session buffer;
                // 65529 is also processCdsResponse's default next step.
                paramLocalMessage.getFrame().getHeader().setCommand(65529);
                paramLocalMessage.setData(null);
                paramLocalMessage.writeTo(this.context.buffer);
                this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                this.context.parameter.setMessageTime(new Date());
                this.context.sendDavmRequest();
            }
            return;
        }
        // Kept for sendMessage, which picks the result code from it.
        this.responseType = paramLocalMessage.getHeader().getFixedHeader().getFlag();
        processCdsResponse(paramServiceClient, paramLocalMessage);
    }



    /**
     * processCdsResponse adopts only keys of 0 or more as a next step, so these negative keys
     * leave its default.
     */
    public static final int KEY_CDS_DEBUG = -1;
    public static final int KEY_CDS_RANGE = -2;
    public static final int KEY_CDS_CREATEREF = -3;
    /**
     * Rollback is also the step that clears the window and item count in processCdsResponse.
     */
    public static final int KEY_CDS_ROLLBACK = 65532;
    /**
     * A trace key makes processCdsResponse send the requested ids instead of handing the step to
     * the session.
     */
    public static final int KEY_STATUS_TRACE = 128;
    public static final int KEY_FOR_CDS = 10;


    /**
     * Passes no client or notification; neither onRequest branch reads them.
     */
    @Override
    public final void onDummyRequest(DavmServiceClient paramServiceClient, Packet paramLocalMessage, DummyDAVMNotification paramNotification) {
        onRequest(null, paramLocalMessage,null);
    }

    /**
     * Returns null for an empty array. Each item is copied, so the two arrays never share item
     * objects.
     */
    public final CDSMessage.CDSItem[] cloneItems(CDSMessage.CDSItem[] items) {
        if (items == null || items.length <= 0) {
            return null;
        }
        CDSMessage.CDSItem[] result = new CDSMessage.CDSItem[items.length];
        for (int i = 0; i < items.length; ++i) {
            CDSMessage.CDSItem src = items[i];
            // Null slots stay null in the result.
            if (src == null) {
                continue;
            }
            result[i] = src.copy();
        }
        return result;
    }

    /**
     * Items are deep-copied through cloneItems, so later changes to currentMessage items do not
     * reach a message already sent or stored; message must not be null.
     */
    public final CDSMessage copyMessage(CDSMessage message) {
        CDSMessage newMsg = new CDSMessage();
        newMsg.title = message.title;
        newMsg.hasHelpBtn = message.hasHelpBtn;
        newMsg.hasUserBtn1 = message.hasUserBtn1;
        newMsg.hasUserBtn2 = message.hasUserBtn2;
        newMsg.hasReference = message.hasReference;
        newMsg.hasReferenceReal = message.hasReferenceReal;
        newMsg.userBtn1Text = message.userBtn1Text;
        newMsg.userBtn2Text = message.userBtn2Text;
        newMsg.winLeftIndex = message.winLeftIndex;
        newMsg.winRightIndex = message.winRightIndex;
        newMsg.showRefBtn = message.showRefBtn;
        newMsg.showMode = message.showMode;
        newMsg.items = cloneItems(message.items);
        return newMsg;
    }

    /**
     * Returns a format pattern with as many decimals as follow the first '.' in valueStr: "12.50"
     * gives "%.2f", while "42" and "3." give "%.0f".
     */
    public final String precisionFormat(String valueStr) {
        int precision = valueStr.indexOf('.');
        precision = precision >= 0 ? (valueStr.length() - precision - 1) : precision;
        precision = precision < 0 ? 0 : precision;
        return String.format(Locale.ENGLISH, "%%.%df", precision);
    }

    /**
     * Returns null when neither Float.parseFloat nor Integer.parseInt accepts the text.
     */
    public final Float parseFloatOrNull(String source) {
        Float result = null;
        try {
            result = Float.parseFloat(source);
        } catch (NumberFormatException ex) {
            try {
                result = Integer.parseInt(source) * 1.0f;
            } catch (NumberFormatException ex1) {
                result = null;
            }
        }
        return result;
    }

    /**
     * The first message after firstRequest is set clears that flag; later ones use
     * toJsonString(true).
     */
    public final synchronized void sendMessage(CDSMessage message) {
        String strJson = "";
        if (this.firstRequest.get()) {
            strJson = message.toJsonString();
            this.firstRequest.set(false);
        } else {
            strJson = message.toJsonString(true);
        }

        // Result code 10, or 102 when the last reply's header flag was 1.
        int cdsType = 10;
        if (responseType == 1) {
            cdsType = 102;
        }

        context.resultMessage.setBody(strJson);
        context.resultMessage.setCode(cdsType);
        context.sendResult();

        // The session's recorders receive the message only while started.
        if (context.cdsRecorder != null && context.cdsRecorder.isStarted()) {
            context.cdsRecorder.pushCdsMessage(message);
        }

        if (context.csvRecorder != null && context.csvRecorder.isStarted()) {
            context.csvRecorder.pushCdsMessage(message);
        }
    }

    /**
     * Copies stored references into each item's custom field by the "name(unit)" key; does nothing
     * unless references exist for the page, the message has items and the map is non-empty.
     */
    public final void fillCustomValues() {
        if (!hasStoredRef.get()) {
            return;
        }

        if (currentMessage.items == null || currentMessage.items.length == 0) {
            return;
        }

        if (customValues.isEmpty()) {
            return;
        }

        for (int i = 0; i < currentMessage.items.length; ++i) {
            CDSMessage.CDSItem item = currentMessage.items[i];
            if (item == null) {
                continue;
            }

            String name = item.name + "(" + item.unit + ")";
            if (customValues.containsKey(name)) {
                currentMessage.items[i].custom = customValues.get(name);
            }

        }
    }

    /**
     * Parses one reply into templateMessage, merges it into currentMessage, sends a copy and then
     * picks the next step from the pending input; currentMessage and templateMessage must exist,
     * as onStart leaves them.
     */
    public final synchronized void processCdsResponse(DAVMServiceClient paramServiceClient, Packet response2) {
        int tempLeftIndex = leftIndex.get();
        int tempRightIndex = rightIndex.get();
        int MAX_ITEM_PER_WINDOWS = 8;
        // An empty or inverted window becomes left to left+8 inclusive: 0 and 0 give items 0..8,
        // while 4 and 10 stay 4..10.
        tempRightIndex = tempLeftIndex < tempRightIndex ? tempRightIndex : tempLeftIndex + MAX_ITEM_PER_WINDOWS;
        // Remembered so a later reference save covers the same items.
        rangeStart.set(tempLeftIndex);
        rangeEnd.set(tempRightIndex);

        /// reset default
        this.currentMessage.title = CommonUtils.escapeString(response2.getFrame().getTitle());
        // Header flag bits 0x01, 0x02 and 0x04 enable the help button and the two user buttons.
        int mode = response2.getFrame().getHeader().getFlags();
        this.currentMessage.hasHelpBtn = (mode & 0x01) > 0;
        this.currentMessage.hasUserBtn1 = (mode & 0x02) > 0;
        this.currentMessage.hasUserBtn2 = (mode & 0x04) > 0;
        this.currentMessage.hasReference = response2.getFrame().getLockName().equals("@REFERENCE");
        // Keeps the device's answer, since hasReference is later widened to include stored
        // references.
        this.currentMessage.hasReferenceReal = this.currentMessage.hasReference;

        boolean bSuccess = true;
        // Passed on to the session when no trace request is sent.
        int nextLockMode = response2.getFrame().getHeader().getLockMode();
        int itemCount = response2.getFrame().getHeader().getItemCount();
        boolean needInit = false;
        // Items are reused only when no reference save is pending and the item count is unchanged;
        // otherwise the page is rebuilt and stored references for prefix->title are reloaded.
        if (!cacheValid.get() && (currentMessage.items != null && currentMessage.items.length == itemCount)) {
            // items of the same page are already present
        } else {
            // not ready
            cacheValid.set(false);
            needInit = true;
        }

        if (needInit) {
            String path = referencePrefix + "->" + currentMessage.title;
            hasStoredRef.set(this.getContext().appCore.referenceStore.countReferences(path) > 0);
            customValues = this.getContext().appCore.referenceStore.getReferences(path);
        }

        // A count change marks a new page, so the next message is serialized with toJsonString();
        // a pending trace refresh or first request also forces show mode.
        if (this.itemCount != itemCount) {
            this.currentMessage.showMode = true;
            firstRequest.set(true);
        } else {
            this.currentMessage.showMode = false;
        }
        if (firstRequest.get() || forceRefresh.get()) {
            this.currentMessage.showMode = true;
        }
        // forceRefresh applies to one reply only.
        forceRefresh.set(false);

        this.itemCount = itemCount;
        if (this.itemCount > 0) {
            // Without a rebuild the template array is reused; currentMessage.items is set only
            // from clones of it, so the length check above keeps it matching itemCount.
            if (needInit) {
                // reset template
                this.templateMessage.items = new CDSMessage.CDSItem[itemCount];
            }

            PacketBytes.ByteReader dataReader = new PacketBytes.ByteReader();
            dataReader.wrap(response2.getData(), response2.getLength());

            // Every item is read so the reader reaches the trailing fields, but only items inside
            // the window get bounds and references.
            for (int i = 0; i < this.itemCount; ++i) {
                if (templateMessage.items[i] == null) {
                    templateMessage.items[i] = new CDSMessage.CDSItem();
                }
                dataReader.readBytes();
                templateMessage.items[i].id = String.valueOf(i);
                templateMessage.items[i].name = CommonUtils.escapeString(dataReader.readString("UTF-8"));
                templateMessage.items[i].value = CommonUtils.escapeString(dataReader.readString("UTF-8"));
                templateMessage.items[i].unit = CommonUtils.escapeString(dataReader.readString("UTF-8"));
                templateMessage.items[i].help = CommonUtils.escapeString(dataReader.readString("UTF-8"));

                if (tempLeftIndex <= i && tempRightIndex >= i) {
                    try {
                        // Keeps an item's stored reference across replies; a rebuild blanks it
                        // until fillCustomValues runs.
                        if (hasStoredRef.get()) {
                            if (needInit) {
                                templateMessage.items[i].custom = "";
                            } else {
                                templateMessage.items[i].custom = currentMessage.items[i].custom;
                            }
                        }

                        Float value = parseFloatOrNull(templateMessage.items[i].value);
                        if (value != null) {
                            String valueFormatString = precisionFormat(templateMessage.items[i].value);
                            float f = value;
                            // Display bounds are the value plus and minus 10% at the value's own
                            // precision, swapped for negatives so min stays below max: "20" gives
                            // 18 and 22, "-10.0" gives -11.0 and -9.0.
                            if (f < 0) {
                                templateMessage.items[i].min = String.format(Locale.ENGLISH, valueFormatString, f * 1.1f);
                                templateMessage.items[i].max = String.format(Locale.ENGLISH, valueFormatString, f * 0.9f);
                            } else {
                                templateMessage.items[i].max = String.format(Locale.ENGLISH, valueFormatString, f * 1.1f);
                                templateMessage.items[i].min = String.format(Locale.ENGLISH, valueFormatString, f * 0.9f);
                            }
                            // The raw value seeds the observed range, which the merge below widens
                            // with earlier replies.
                            templateMessage.items[i].realMin = templateMessage.items[i].value;
                            templateMessage.items[i].realMax = templateMessage.items[i].value;
                            templateMessage.items[i].text = null;
                        } else {
                            // Non-numeric values are shown as text with no bounds.
                            templateMessage.items[i].min = null;
                            templateMessage.items[i].max = null;
                            templateMessage.items[i].realMin = null;
                            templateMessage.items[i].realMax = null;
                            templateMessage.items[i].text = templateMessage.items[i].value;
                        }
                    } catch (Exception e) {
                        // The remaining items are still read, but the reply will not be merged or
                        // sent.
                        bSuccess = false;
                    }
                }
            }
            // After a failure the button texts and references are not read and items are not
            // merged; the message is still stored in the session but not sent.
            if (bSuccess) {
                // skip the field that precedes the button texts
                dataReader.readString("UTF-8");
                this.currentMessage.userBtn1Text = dataReader.readString("UTF-8");
                this.currentMessage.userBtn2Text = dataReader.readString("UTF-8");

                // Device references follow as value, min and max strings for every item: "OK", "1"
                // and "5" give ref "OK\n[1, 5]", and an empty value gives "[1, 5]".
                if (this.currentMessage.hasReferenceReal) {
                    int validRefCount = 0;
                    for (int i = 0; i < itemCount; ++i) {
                        String refValue = dataReader.readString("UTF-8");
                        String refMin = dataReader.readString("UTF-8");
                        String refMax = dataReader.readString("UTF-8");
                        if (tempLeftIndex <= i && i <= tempRightIndex) {
                            templateMessage.items[i].refValue = refValue;
                            templateMessage.items[i].refMin = refMin;
                            templateMessage.items[i].refMax = refMax;

                            String na = null;
                            if (!TextUtils.isEmpty(refValue)) {
                                na = refValue;
                            }
                            if (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax)) {
                                if (TextUtils.isEmpty(na)) {
                                    na = "[" + refMin + ", " + refMax + "]";
                                } else {
                                    na += "\n[" + refMin + ", " + refMax + "]";
                                }
                            }
                            templateMessage.items[i].ref = na;
                        }

                        // Counted over all items, not only the window; the reference button shows
                        // unless every item has a device reference.
                        if (!TextUtils.isEmpty(refValue) || !TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax)) {
                            validRefCount++;
                        }
                    }
                    this.currentMessage.showRefBtn = validRefCount != itemCount;
                } else {
                    // Without device references the button always shows.
                    this.currentMessage.showRefBtn = true;
                }


                try {
                    if (needInit) {
                        // A rebuild takes the template as it is and applies stored references.
                        this.currentMessage.items = cloneItems(templateMessage.items);
                        fillCustomValues();
                    } else {
                        // Merge two messages
                        if (tempLeftIndex < 0) {
                            tempLeftIndex = 0;
                        }
                        // Keeps the widest range seen since the last rebuild: an earlier realMax
                        // "14.2" and a new value "13.9" keep "14.2", formatted at the new value's
                        // precision.
                        for (int i = tempLeftIndex; i <= tempRightIndex && i < currentMessage.items.length; ++i) {
                            if (parseFloatOrNull(templateMessage.items[i].value) != null) {
                                String valueFormatString = precisionFormat(templateMessage.items[i].value);

                                if (!TextUtils.isEmpty(currentMessage.items[i].realMax)) {
                                    try {
                                        float oldValue = Float.parseFloat(templateMessage.items[i].realMax);
                                        float newValue = Float.parseFloat(currentMessage.items[i].realMax);
                                        if (oldValue < newValue) {
                                            templateMessage.items[i].realMax = String.format(Locale.ENGLISH, valueFormatString, newValue);
                                        }
                                    } catch (Exception ex) {};
                                }
                                if (!TextUtils.isEmpty(currentMessage.items[i].realMin)) {
                                    try {
                                        float oldValue = Float.parseFloat(templateMessage.items[i].realMin);
                                        float newValue = Float.parseFloat(currentMessage.items[i].realMin);
                                        if (oldValue > newValue) {
                                            templateMessage.items[i].realMin = String.format(Locale.ENGLISH, valueFormatString, newValue);
                                        }
                                    } catch (Exception ex) {};
                                }
                                if (!TextUtils.isEmpty(currentMessage.items[i].max)) {
                                    try {
                                        float oldValue = Float.parseFloat(templateMessage.items[i].max);
                                        float newValue = Float.parseFloat(currentMessage.items[i].max);
                                        if (oldValue < newValue) {
                                            templateMessage.items[i].max = String.format(Locale.ENGLISH, valueFormatString, newValue);
                                        }
                                    } catch (Exception ex) {};
                                }
                                if (!TextUtils.isEmpty(currentMessage.items[i].min)) {
                                    try {
                                        float oldValue = Float.parseFloat(templateMessage.items[i].min);
                                        float newValue = Float.parseFloat(currentMessage.items[i].min);
                                        if (oldValue > newValue) {
                                            templateMessage.items[i].min = String.format(Locale.ENGLISH, valueFormatString, newValue);
                                        }
                                    } catch (Exception ex) {};
                                }
                            } else {
                                // Text items collect distinct values joined by "|": earlier "ON"
                                // and new "OFF" give "ON|OFF", and a value already contained in
                                // the text adds nothing.
                                String text = "";
                                if (TextUtils.isEmpty(currentMessage.items[i].text)) {
                                    text = templateMessage.items[i].text;
                                } else {
                                    try {
                                        text = currentMessage.items[i].text;
                                        int idxFound = text.indexOf(templateMessage.items[i].text);
                                        if (idxFound < 0) {
                                            text += "|";
                                            text += templateMessage.items[i].text;
                                        }
                                    } catch (Exception ex1) {
                                    }
                                }
                                templateMessage.items[i].text = text;
                            }
                        }

                        // The merged template becomes the current items as a fresh copy.
                        this.currentMessage.items = cloneItems(templateMessage.items);
                    }
                    // override result
                    this.currentMessage.hasReference = this.currentMessage.hasReferenceReal || hasStoredRef.get();
                } catch (Exception ex) {
                };
            }
        } else {
            // no items: clear the forced code
            forcedCode.set(-1);
            // An empty page counts as success and is still sent, with the previous page's items
            // left in place.
            bSuccess = true;
        }

        // 0xFFFF from the device becomes 0; a forced debug code of 0 or more replaces either.
        int nextCode = response2.getFrame().getHeader().getNextCode() != 0xFFFF ? response2.getFrame().getHeader().getNextCode() : 0;
        if (forcedCode.get() > -1) {
            nextCode = forcedCode.get();
        }

        /// prepare and send response
        if (bSuccess) {
            // Reports the requested window, not the widened one used for parsing.
            this.currentMessage.winLeftIndex = leftIndex.get();
            this.currentMessage.winRightIndex = rightIndex.get();
        }
		final CDSMessage message = copyMessage(this.currentMessage);
        if (message.items != null) {
            for (int i=0; i< message.items.length; ++i) {
                // Stored references fill only items that have no device reference text.
                if (TextUtils.isEmpty(message.items[i].ref) && hasStoredRef.get()) {
                    message.items[i].ref = message.items[i].custom;
                }
            }
        }
        if (bSuccess) {
            sendMessage(message);
        }
        // The session keeps the copy even when sending was skipped.
        getContext().setCdsMessage(message);


        // process user's request
        boolean hasRequest = request != null && request.hasKey();
        // 65529 is the default; a rollback key or the finished flag gives rollback, a non-negative
        // key becomes the step, and negative keys left pending, such as a reference save, keep the
        // default.
        int nextStep = 65529;
        if (hasRequest) {
            if (request.getKey() == KEY_CDS_ROLLBACK || finished) {
                nextStep = KEY_CDS_ROLLBACK;
                finished = false;
            } else if (request.getKey() == 65529) {
                /// do nothing
            } else if (request.getKey() >= 0) {
                nextStep = request.getKey();
            }
            request.consumeKey();
        } else {
            if (finished) {
                finished = false;
                nextStep = KEY_CDS_ROLLBACK;
            }
        }

        // reset fields if go back
        if (nextStep == KEY_CDS_ROLLBACK) {
            // Clears the window and item count, so a next reply with items counts as a new page.
            leftIndex.set(0);
            rightIndex.set(0);
            this.itemCount = 0;
        }
        CommonUtils.sleepQuietly(15);

        // A trace key reaches here because handleInput leaves it unconsumed. The ids are sent
        // sorted ascending as shorts after a 65517 header carrying their count, and the next page
        // is forced to a full refresh.
        if (nextStep == KEY_STATUS_TRACE) {
            firstRequest.set(true);
            this.forceRefresh.set(true);
            final int[] list = request.getIntValuesSafe();
            final int count = list.length;
            response2.getFrame().getHeader().setCommand(65517);
            response2.getFrame().getHeader().setCount(count);
            response2.getFrame().setPayload(getContext().getBuffer());
            Arrays.sort(list);
            String q = "";
            for (int i=0; i< count; ++i) {
                int sid = list[i];
                getContext().getBuffer().writeShort(sid);
                q = q + sid + ",";
            }
            // The log lists the sorted ids with a trailing comma, e.g. "3,7,".
            Log.d("CDS", ">>>>>>>>>>" + q);
            getContext().getParameter().setMessageTime(new Date());
            getContext().getParameter().setMessageContent(io.netty.buffer.ByteBufUtil.getBytes(getContext().getBuffer()));
            getContext().sendDavmRequest();
        } else {
            // hand the next step back to the context
            getContext().unlockUsedByCds(nextStep, nextLockMode, nextCode);
        }
    }
}
