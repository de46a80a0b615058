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

/**
 * Step type 1. Shows the menu strings read from the response and sends the chosen key back in the
 * same request.
 */
public final class MenuProcessor extends BaseProcessor {
    public ArrayList<String> menuItems = new ArrayList<>();
    public Packet lastRequest;

    public MenuProcessor(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 1);
    }

    @Override
    public final void onRequest(DAVMServiceClient dAVMServiceClient, Packet response2, DAVMNotification dAVMNotification) {
        this.lastRequest = response2;
        this.context.createReportFile();
        // Number of strings to read from the payload.
        int n11 = response2.getHeader().getFixedHeader().getCount();
        MenuMessage menuMessage = new MenuMessage();
        menuMessage.title = response2.getHeader().getTitle();
        String string2 = this.context.packageInfo.getSelectedCulture();
        Locale locale = Locale.ENGLISH;
        // The title check runs only when the culture, lowercased, contains "cn" or "zh".
        if (string2.toLowerCase(locale).contains("cn") || string2.toLowerCase(locale).contains("zh")) {
            String title = menuMessage.title;
            Pattern pattern = DisplayUtils.NUMBER_PATTERN;
            // Whitespace and punctuation are removed first. Letters and digits are then skipped,
            // so only the remaining characters are counted. Example: 5 counted, 3 outside the
            // blocks gives 0.6 > 0.4, so the title is replaced. With nothing counted, 0/0 is NaN,
            // the test is false, and the title is kept.
            char[] cArray = Pattern.compile("\\s*|\t*|\r*|\n*").matcher(title).replaceAll("").replaceAll("\\p{P}", "").trim().toCharArray();
            float f14 = 0.0f;
            float f15 = 0.0f;
            for (int i11 = 0; i11 < cArray.length; ++i11) {
                char c11 = cArray[i11];
                if (Character.isLetterOrDigit(c11)) continue;
                Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c11);
                boolean bl4 = unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                        || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
                        || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                        || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
                if (!bl4) {
                    f14 += 1.0f;
                }
                f15 += 1.0f;
            }
            // Falls back to the package text when too many counted title characters are outside the CJK blocks
            if (f14 / f15 > 0.4) {
                menuMessage.title = this.context.packageInfo.getText();
            }
        }
        // Cleared on each request so handleInput indexes into this menu's items.
        this.menuItems.clear();
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byte[] byArray = response2.getPayload();
        int n13 = response2.getPayloadOffset();
        byteReader.data = byArray;
        byteReader.position = n13;
        // A string that fails to read is logged and skipped. Empty strings are not added.
        for (int n14 = 0; n14 < n11; ++n14) {
            try {
                String string3 = byteReader.readString("UTF-8");
                if (!TextUtils.isEmpty(string3)) {
                    // Markup is cut off unless it names a value id known to the picture manager
                    if (string3.contains("<") && string3.contains(">")) {
                        if (string3.contains("#")) {
                            // Example: "x<#A1#B>" gives "A1". If no ">" follows the first "<",
                            // substring throws and the item is skipped.
                            String charSequence = string3.substring(string3.indexOf("<"));
                            String valueId = charSequence.substring(charSequence.indexOf("#") + 1, charSequence.indexOf(">"));
                            if (valueId.contains("#")) {
                                valueId = valueId.substring(0, valueId.indexOf("#"));
                            }
                            if (!TextUtils.isEmpty(valueId)) {
                                BpicManager bpicManager = this.context.core.bpicManager;
                                if (bpicManager == null || !bpicManager.hasValueId(valueId)) {
                                    string3 = string3.substring(0, string3.indexOf("<"));
                                }
                            } else {
                                string3 = string3.substring(0, string3.indexOf("<"));
                            }
                        } else {
                            string3 = string3.substring(0, string3.indexOf("<"));
                        }
                    }
                    this.menuItems.add(string3);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        String[] objectArray = new String[this.menuItems.size()];
        menuMessage.items = this.menuItems.toArray(objectArray);
        String object2 = JSON.toJSONString(menuMessage);
        String menuMessage22 = !TextUtils.isEmpty(object2) ? object2.replaceAll("\\\\n", "\\n") : object2;
        this.context.message.setBody(menuMessage22);
        this.context.message.setCode(1);
        this.context.notifyListener();
        menuMessage.title = null;
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        // Only an in-range key is looked up as an item.
        int n11 = this.menuItems.size();
        int n12 = userInput.key;
        if (n12 >= 0 && n11 > n12) {
            String object = this.menuItems.get(n12);
            boolean recordEnabled = DataStreamStateHelper.enableRecord;
        }
        if (userInput.key == 65532) {
            boolean recordEnabled = DataStreamStateHelper.enableRecord;
        }
        DataStreamStateHelper.enableRecord = true;
        // The chosen key is written into the last request, which is re-encoded into the session
        // buffer and sent as message content. onRequest must have run first to set lastRequest.
        this.lastRequest.getHeader().getFixedHeader().setKey(userInput.key);
        this.lastRequest.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        DiagnosisSession session = this.context;
        session.parameter.setMessageContent(ByteBufUtil.getBytes(session.buffer));
        this.context.sendDavmRequest();
        return true;
    }

    @Override
    public final void onStart(int n11) {
    }

    @Override
    public final void onStop(int n11) {
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet response2, DummyDAVMNotification dummyDAVMNotification) {
        // Dummy requests take the same path. onRequest uses neither the client nor the
        // notification.
        this.onRequest(null, response2, null);
    }
}
