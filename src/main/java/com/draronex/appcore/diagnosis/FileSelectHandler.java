/*
 * Builds a folder-listing screen from a file-selection request and turns the user's choice into a
 * reply on the same request packet. onRequest decodes the payload and creates the folder if it is
 * missing. It then lists the folder through WildcardFileFilter, puts folders first and posts the
 * result as JSON with code 7, keeping the packet and the decoded message in fields. handleInput
 * reads both fields, so it needs an onRequest since the last onStart or onStop, which clear them.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FileMessage;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;


import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class FileSelectHandler
extends BaseProcessor {
    /**
     * The request packet is kept so the reply reuses its header; handleInput changes its key and
     * payload in place.
     */
    public Packet response;
    public FileMessage fileMessage;

    @Override
    public final void onStart(int mask) {
        this.response = null;
        this.fileMessage = null;
    }

    @Override
    public final void onStop(int reason) {
        this.response = null;
        this.fileMessage = null;
    }

    @Override
    public final void onRequest(DAVMServiceClient davmServiceClient, Packet request, DAVMNotification davmNotification) {
        // Payload order: folder path, filter, a uint16 count, that many names, then a prompt and a
        // default value only when the input type is 1.
        this.response = request;
        FileMessage fileMessage = new FileMessage();
        fileMessage.title = request.getHeader().getTitle();
        fileMessage.canInput = request.getHeader().getBody().getInputType() == 1;
        fileMessage.notifyWhenSelectFile = request.getHeader().getBody().getInputType() == 2;
        fileMessage.canMultiSelected = request.getHeader().getBody().getMode() > 0 ? false : true;
        fileMessage.selectAll = request.getHeader().getFixedHeader().getFlag() > 0;
        PacketBytes.ByteReader byteReader = new PacketBytes.ByteReader();
        byteReader.data = request.getPayload();
        byteReader.position = request.getPayloadOffset();
        fileMessage.folderPath = byteReader.readString("UTF-8");
        String filter = byteReader.readString("UTF-8");
        int n = byteReader.readUint16();
        // Names are lower-cased with Locale.ENGLISH, so the result does not depend on the device
        // locale; an empty or null name is stored as "" so no slot stays null.
        fileMessage.mustSelectedFiles = new String[n];
        int i = 0;
        while (i < n) {
            String name = byteReader.readString("UTF-8");
            if (!TextUtils.isEmpty(name)) {
                fileMessage.mustSelectedFiles[i] = name.toLowerCase(Locale.ENGLISH);
            } else {
                fileMessage.mustSelectedFiles[i] = "";
            }
            ++i;
        }
        if (fileMessage.canInput) {
            fileMessage.prompt = byteReader.readString("UTF-8");
            fileMessage.defaultValue = byteReader.readString("UTF-8");
        }
        File file = new File(fileMessage.folderPath);
        FileMessage.FileItem[] fileItemArray = null;
        // A missing folder is created and shown as empty instead of listed.
        if (!file.exists()) {
            file.mkdirs();
            fileItemArray = new FileMessage.FileItem[]{};
        } else {
            if (!TextUtils.isEmpty(filter) && !filter.equals("*") && filter.indexOf("*") >= 0) {
                filter.replace("*", "[\\s\\S]*");
            }
            // listFiles returns null for a path that is not a readable directory; both null and no
            // matches give an empty array, so items is never null below.
            File[] files = file.listFiles(new WildcardFileFilter(filter));
            if (files != null && files.length != 0) {
                fileItemArray = new FileMessage.FileItem[files.length];
                for (i = 0; i < files.length; ++i) {
                    fileItemArray[i] = new FileMessage.FileItem();
                    fileItemArray[i].isFolder = files[i].isDirectory();
                    fileItemArray[i].name = files[i].getName();
                }
            } else {
                fileItemArray = new FileMessage.FileItem[]{};
            }
        }
        fileMessage.items = fileItemArray;
        if (fileMessage.items.length != 0) {
            ArrayList<FileMessage.FileItem> folderItems = new ArrayList<>();
            ArrayList<FileMessage.FileItem> fileItems = new ArrayList<>();
            // Sort by name, then list folders before files
            for (i = 0; i < fileMessage.items.length - 1; ++i) {
                // Bubble sort by String.compareTo, which is case-sensitive, with upper case before
                // lower case; n is reused because the name count is no longer needed. Example:
                // "b", "A", "dir" become "A", "b", "dir".
                for (n = 0; n < fileMessage.items.length - i - 1; ++n) {
                    if (fileMessage.items[n].name.compareTo(fileMessage.items[n + 1].name) <= 0) continue;
                    FileMessage.FileItem fileItem = fileMessage.items[n];
                    fileMessage.items[n] = fileMessage.items[n + 1];
                    fileMessage.items[n + 1] = fileItem;
                }
            }
            // The split keeps the sorted order inside each group, so the example above ends as
            // "dir", "A", "b" when dir is a folder; the joined list has the same length as items
            // and is copied back.
            for (FileMessage.FileItem fileItem : fileMessage.items) {
                if (fileItem.isFolder) {
                    folderItems.add(fileItem);
                    continue;
                }
                fileItems.add(fileItem);
            }
            folderItems.addAll(fileItems);
            fileItems.clear();
            for (i = 0; i < folderItems.size(); ++i) {
                fileMessage.items[i] = folderItems.get(i);
            }
            folderItems.clear();
        }
        this.fileMessage = fileMessage;
        this.context.uiMessage.setBody(JSON.toJSONString(fileMessage));
        this.context.uiMessage.setCode(7);
        this.context.postMessage();
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        // Only these six body types are handled; for any other body type the method returns false
        // and sends nothing.
        int bodyType = this.response.getHeader().getBody().getType();
        if (bodyType != 5 && bodyType != 6 && bodyType != 7 && bodyType != 18 && bodyType != 17 && bodyType != 19) {
            return false;
        }
        byte[] payload;
        String culture = this.context.settings.getUserSettings().getCulture();
        int key = userInput.key;
        String[] values = userInput.values;
        // Without values nothing is sent, except for key 65532, which needs none.
        if ((values == null || values.length == 0) && key != 65532) {
            return true;
        }
        String folderPath = this.fileMessage.folderPath;
        if (!folderPath.endsWith("/")) {
            folderPath = folderPath + "/";
        }
        if (key != 65530 && key != 65532) {
            String path = new StringBuilder().append(folderPath).append(userInput.values[0]).toString();
            File file = new File(path);
            // A name that resolves outside the folder is ignored: "../x" fails, and so does an
            // empty name, whose path is the folder itself.
            if (!isInsideFolder(new File(folderPath), file)) {
                return true;
            }
            // A missing name is created as a folder and, like an existing folder, is sent with the
            // user's key. An existing regular file is sent with key 65529, and only when the
            // request asked to be notified of file selection.
            if (!file.exists() || !file.isFile()) {
                if (!file.exists()) {
                    file.mkdir();
                }
                this.response.getHeader().getFixedHeader().setKey(key);
                payload = BaseProcessor.encodeString(userInput.values[0], culture);
                if (payload == null) {
                    return true;
                }
                this.response.setPayload(payload);
            } else {
                if (!this.fileMessage.notifyWhenSelectFile) {
                    return true;
                }
                this.response.getHeader().getFixedHeader().setKey(65529);
                payload = BaseProcessor.encodeString(userInput.values[0], culture);
                if (payload == null) {
                    return true;
                }
                this.response.setPayload(payload);
            }
        } else {
            // For 65530 all values are sent with their count; if encoding fails, the count becomes
            // 0 and the request's payload is kept. For 65532 only the key changes.
            this.response.getHeader().getFixedHeader().setKey(key);
            if (key == 65530) {
                payload = BaseProcessor.encodeStrings(userInput.values, culture);
                if (payload != null) {
                    this.response.getHeader().getBody().setValueCount(userInput.values.length);
                    this.response.setPayload(payload);
                } else {
                    this.response.getHeader().getBody().setValueCount(0);
                }
            }
        }
        // The packet is written before the buffer bytes are copied, so the recorded content is
        // this reply.
        this.response.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendDavmRequest();
        return true;
    }

    @Override
    public final void onDummyRequest(DavmServiceClient dummyServiceClient, Packet packet, DummyDAVMNotification dummyDAVMNotification) {
        // Passing nulls works because onRequest reads only the packet.
        this.onRequest(null, packet, null);
    }

    public FileSelectHandler(DiagnosisSession diagnosisSession) {
        super(diagnosisSession, 7);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * added to the base stops a sibling such as "/data/ab" from passing for folder "/data/a". A
     * resolution error counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException iOException) {
            return false;
        }
    }
}
