/*
 * Shows a file named in the frame payload as 512-byte hex pages and gathers byte edits for it.
 * onRequest opens or reuses the file, reads page 0 and posts it with code 18. handleInput takes
 * edit batches and page jumps: edits are overlaid on each newly read page and written to the file
 * only on the commit key 0xFFFA. Any other accepted key, and a commit once it has been written,
 * drops the page, the edit list and the file, then resends the frame with that key. The four
 * fields are shared by both methods, so handleInput relies on onRequest having run first.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.HexMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.archive.FileUtils;
import app.bluetooth2.Packet;
import app.pelnezo.DavmServiceClient;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hex file view and editing
 * *****/
public final class HexHandler extends BaseProcessor {

    /**
     * Edits not yet written to disk, each an absolute byte index and value; the list is created
     * only once the file opens, so edits that arrive before then are dropped.
     */
    public ArrayList<HexMessage.HexInput> pendingEdits;

    /**
     * Open file, reused across requests for the same absolute path; onStop and the non-paging keys
     * stop it and set it to null.
     */
    public FileUtils.RandomAccessBlocks hexFile;

    public Packet frame;

    public HexMessage hexMessage;

    public HexHandler(DiagnosisSession context) {
        super(context, 18);
    }

    @Override
    public final void onStart(int mode) {
        this.hexMessage = null;
        this.frame = null;
    }

    @Override
    public final void onStop(int mode) {
        this.hexMessage = null;
        this.frame = null;
        if (this.hexFile != null) {
            this.hexFile.stopSafely();
            this.hexFile = null;
        }
    }

    @Override
    public final void onRequest(DAVMServiceClient davm, Packet frame, DAVMNotification request) {
        this.frame = frame;
        HexMessage message = new HexMessage();
        message.title = CommonUtils.escapeString(frame.getHeader().getTitle());
        PacketBytes.ByteReader reader = new PacketBytes.ByteReader();
        reader.data = frame.getPayload();
        reader.position = frame.getPayloadOffset();
        message.sourceFile = reader.readString("UTF-8");
        message.pageIndex = 0;
        message.pageSize = 512;
        // An empty path or a file that fails to start leaves data null, and the check below turns
        // that into an empty page.
        if (!TextUtils.isEmpty(message.sourceFile)) {
            if (this.hexFile == null) {
                this.hexFile = new FileUtils.RandomAccessBlocks(message.sourceFile);
            } else if (!this.hexFile.file.getAbsolutePath().equals(message.sourceFile)) {
                this.hexFile.stopSafely();
                this.hexFile = new FileUtils.RandomAccessBlocks(message.sourceFile);
            }
            if (this.hexFile.tryStart()) {
                if (pendingEdits == null) {
                    pendingEdits = new ArrayList<>();
                }
                message.pageCount = this.hexFile.getBlockCount();
                message.data = this.hexFile.readBlock(message.pageIndex);
                message.hexData = CommonUtils.toHexString(message.data);
            }
        }
        if (message.data == null) {
            message.data = new byte[0];
            message.hexData = "";
        }
        this.hexMessage = message;

        String content = message.toJsonString();
        this.context.message.setBody(content);
        this.context.message.setCode(18);
        this.context.notifyListener();
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm, Packet frame, DummyDAVMNotification cloud) {
        this.onRequest(null, frame, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        int viewType = this.frame.getHeader().getCommand().getViewType();
        // Any other view type returns false without touching the hex state.
        if (viewType != 5 && viewType != 6 && viewType != 7 && viewType != 18 && viewType != 17 && viewType != 19 ) {
            return false;
        }

        int key = input.key;

        // A commit with no payload is ignored and keeps all pending state.
        if ((input.values == null || input.values.length == 0) && key == 0xFFFA) {
            return true;
        }

        if (key == 0xFFFA) {
            /**
             * 正在进行十六进制内容的编辑, 这里将所有编辑动作压入作为参数发给动作处理handler
             * 一次编辑操作完成
             * [{"index":0,"value":55\}]
             * **/
            String jsonData = input.values[0];
            // Parsed edits are added to those banked during earlier page jumps, so the whole set
            // is written to disk in one pass below.
            List<HexMessage.HexInput> templates = JSON.parseArray(jsonData, HexMessage.HexInput.class);
            if (this.pendingEdits != null && templates.size() > 0) {
                this.pendingEdits.addAll(templates);
            }
            /**
             * 发送二进制形式的经过编辑过的文件内容文件回执
             * **/
            if (this.pendingEdits != null && this.hexFile != null && this.pendingEdits.size() > 0) {
                for (HexMessage.HexInput item : this.pendingEdits) {
                    long position = item.index;
                    int value = item.value;
                    // Indexes at or past the file length are skipped. A failed seek or write is
                    // logged and the remaining edits still run.
                    if (position >= this.hexFile.length) {
                        continue;
                    }
                    try {
                        this.hexFile.raf.seek(position);
                        this.hexFile.raf.write(value);
                    } catch (IOException err) {
                        err.printStackTrace();
                    }
                }
            }
            String culture = this.context.settings.getUserSettings().getCulture();
            // The payload is replaced by the source path, encoded with the user's culture setting;
            // control then falls through to the shared reset and send below.
            this.frame.setPayload(encodeString(this.hexMessage.sourceFile, culture));
        } else if (key == 100 || key == 101) {
            // no implements
            return true;
        } else if (key == 102) {
            if (input.values == null || input.values.length == 0) {
                return true;
            }
            /**
             * 正在进行十六进制内容的编辑, 这里将所有编辑动作压入作为参数发给动作处理handler 执行跳页
             * [{"index":0,"value":55\}]
             * **/
            HexMessage.AnyPageParameter request = JSON.parseObject(input.values[0], HexMessage.AnyPageParameter.class);
            if (request == null || this.pendingEdits == null || this.hexFile == null) {
                return true;
            }
            // Edits from the page being left are banked even when the jump below is refused.
            if (request.data != null && request.data.length > 0) {
                for (HexMessage.HexInput item : request.data) {
                    this.pendingEdits.add(item);
                }
            }
            // Jumping to the same page or past the last block returns without posting a new page.
            if (request.from == request.to || request.to >= this.hexFile.getBlockCount()) {
                return true;
            }

            HexMessage message = new HexMessage();
            message.title = this.frame.getHeader().getTitle();
            message.sourceFile = this.hexFile.file.getPath();
            message.pageIndex = request.to;
            message.pageSize = 512;
            message.pageCount = this.hexFile.getBlockCount();
            message.data = this.hexFile.readBlock(message.pageIndex);
            if (message.data == null) {
                message.data = new byte[0];
                message.hexData = "";
            } else {
                /**
                 * 这里需要对新页的内客进行编辑
                 * ****/
                if (this.pendingEdits != null && this.pendingEdits.size() > 0) {
                    // Pending edits hold absolute file offsets, so only those inside this page are
                    // applied, and only to the copy read from disk. For page 2 with 512 bytes
                    // read, start is 1024 and end is 1536, so an edit at 1030 changes data[6].
                    int start = message.pageIndex * 512, end = start + message.data.length;
                    for (HexMessage.HexInput item : pendingEdits) {
                        if (item != null && item.index >= start && item.index < end) {
                            // Only the low byte of value is kept.
                            message.data[item.index - start] = (byte) (item.value & 0xFF);
                        }
                    }
                }
                message.hexData = CommonUtils.toHexString(message.data);
            }
            this.hexMessage = message;
            String content = message.toJsonString();
            this.context.message.setBody(content);
            this.context.message.setCode(18);
            this.context.notifyListener();
            return true;
        }
        // Every key that reaches here, a finished commit included, ends the hex session. This line
        // relies on hexMessage having been set by onRequest.
        this.hexMessage.data = null;
        this.hexMessage = null;
        if (this.pendingEdits != null) {
            this.pendingEdits.clear();
        }
        this.pendingEdits = null;
        if (this.hexFile != null) {
            this.hexFile.stopSafely();
        }
        this.hexFile = null;

        // Here the key goes into the fixed header, not into the command as in the list and grid
        // handlers.
        this.frame.getHeader().getFixedHeader().setKey(key);
        this.frame.writeTo(this.context.buffer);
        this.context.parameter.setMessageTime(new Date());
        this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendDavmRequest();
        return true;
    }


}
