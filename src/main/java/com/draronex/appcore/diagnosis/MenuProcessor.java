/*
 * Turns a menu frame into a MenuMessage for the listener and sends the user's choice back to the
 * diagnostic service. onRequest keeps the frame, reads the title and a counted list of UTF-8 item
 * strings from the payload, and trims each item's markup. It then serializes the message into the
 * session and notifies the listener. When the culture is Chinese, a title with too many non-CJK
 * symbols is replaced with the package text. handleInput writes the chosen key into the kept frame
 * and sends that frame back, so it relies on onRequest having run first.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.bpic.BpicManager;
import com.draronex.appcore.diagnosis.message.MenuMessage;
import com.draronex.diagnostic.common.DisplayUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MenuProcessor extends BaseProcessor {
    /**
     * Items from the last menu frame, in payload order. Empty strings and items that failed to
     * read are left out, so a key counts only the items kept here.
     */
    public ArrayList<String> menuItems = new ArrayList<>();
    /**
     * The frame handleInput rewrites and sends back, or null until the first menu frame arrives.
     */
    public Packet lastRequest;

    public MenuProcessor(DiagnosisSession diagnosisSession) {
        // The dispatcher maps this processor under view type 1, the same value passed here.
        super(diagnosisSession, 1);
    }

    @Override
    public final void onRequest(DAVMServiceClient dAVMServiceClient, Packet request, DAVMNotification dAVMNotification) {
        this.lastRequest = request;
        this.context.createReportFile();
        // Header count of item strings to read in sequence from the payload.
        int itemCount = request.getHeader().getFixedHeader().getCount();
        MenuMessage menuMessage = new MenuMessage();
        menuMessage.title = request.getHeader().getTitle();
        String culture = this.context.packageInfo.getSelectedCulture();
        Locale locale = Locale.ENGLISH;
        // Lowercasing with Locale.ENGLISH keeps the test independent of the device locale, so for
        // example "zh-CN" and "ZH_cn" both match.
        if (culture.toLowerCase(locale).contains("cn") || culture.toLowerCase(locale).contains("zh")) {
            String title = menuMessage.title;
            Pattern pattern = DisplayUtils.NUMBER_PATTERN;
            // Whitespace and punctuation are removed before counting, so they never affect the
            // ratio below.
            char[] chars = Pattern.compile("\\s*|\t*|\r*|\n*").matcher(title).replaceAll("").replaceAll("\\p{P}", "").trim().toCharArray();
            float nonCjkCount = 0.0f;
            float countedChars = 0.0f;
            for (int i = 0; i < chars.length; ++i) {
                char ch = chars[i];
                // Java classes CJK ideographs as letters, so they are skipped along with Latin
                // letters and digits. Only the remaining symbol characters reach the block test
                // and the counters.
                if (Character.isLetterOrDigit(ch)) continue;
                Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);
                boolean inCjkBlock = unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                        || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
                        || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                        || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
                if (!inCjkBlock) {
                    nonCjkCount += 1.0f;
                }
                countedChars += 1.0f;
            }
            // Falls back to the package text when too many counted title characters are outside the CJK blocks
            if (nonCjkCount / countedChars > 0.4) {
                menuMessage.title = this.context.packageInfo.getText();
            }
        }
        this.menuItems.clear();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byte[] payload = request.getPayload();
        int payloadOffset = request.getPayloadOffset();
        byteReader.data = payload;
        byteReader.position = payloadOffset;
        // Each readString moves the reader forward by one item, so items must be read in order
        // starting at the payload offset.
        for (int i = 0; i < itemCount; ++i) {
            try {
                String item = byteReader.readString("UTF-8");
                if (!TextUtils.isEmpty(item)) {
                    // Markup is cut off unless it names a value id known to the picture manager
                    if (item.contains("<") && item.contains(">")) {
                        if (item.contains("#")) {
                            String markup = item.substring(item.indexOf("<"));
                            // For "Speed<#V12>" the value id is "V12", and for "<#A#B>" it is "A".
                            // The item keeps its markup only when the picture manager knows that
                            // id; otherwise it becomes "Speed".
                            String valueId = markup.substring(markup.indexOf("#") + 1, markup.indexOf(">"));
                            if (valueId.contains("#")) {
                                valueId = valueId.substring(0, valueId.indexOf("#"));
                            }
                            if (!TextUtils.isEmpty(valueId)) {
                                BpicManager bpicManager = this.context.core.bpicManager;
                                if (bpicManager == null || !bpicManager.hasValueId(valueId)) {
                                    item = item.substring(0, item.indexOf("<"));
                                }
                            } else {
                                item = item.substring(0, item.indexOf("<"));
                            }
                        } else {
                            item = item.substring(0, item.indexOf("<"));
                        }
                    }
                    this.menuItems.add(item);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        String[] itemArray = new String[this.menuItems.size()];
        menuMessage.items = this.menuItems.toArray(itemArray);
        String json = JSON.toJSONString(menuMessage);
        // The rewrite is applied only to non-empty JSON.
        String body = !TextUtils.isEmpty(json) ? json.replaceAll("\\\\n", "\\n") : json;
        this.context.message.setBody(body);
        this.context.message.setCode(1);
        this.context.notifyListener();
        // The body was already serialized, so clearing the title does not change the message that
        // was sent.
        menuMessage.title = null;
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        int itemCount = this.menuItems.size();
        int key = userInput.key;
        // The key is used as a list index only when it falls inside the list.
        if (key >= 0 && itemCount > key) {
            String item = this.menuItems.get(key);
            boolean recordEnabled = DataStreamStateHelper.enableRecord;
        }
        if (userInput.key == 65532) {
            boolean recordEnabled = DataStreamStateHelper.enableRecord;
        }
        DataStreamStateHelper.enableRecord = true;
        // The user's key goes into the header of the last menu frame, which is written into the
        // session buffer. Its timestamp and bytes are recorded before the request is sent.
        this.lastRequest.getHeader().getFixedHeader().setKey(userInput.key);
        this.lastRequest.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        DiagnosisSession session = this.context;
        session.parameter.setMessageContent(ByteBufUtil.getBytes(session.buffer));
        this.context.sendDavmRequest();
        // Always true, so the dispatcher never holds a menu input as pending.
        return true;
    }

    @Override
    public final void onStart(int code) {
    }

    @Override
    public final void onStop(int code) {
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet request, DummyDAVMNotification dummyDAVMNotification) {
        // onRequest never reads the client or the notification, so passing null is enough to reuse
        // it.
        this.onRequest(null, request, null);
    }
}
