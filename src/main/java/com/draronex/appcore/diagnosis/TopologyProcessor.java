/*
 * Turns topology screen packets into JSON diagram messages and reports the visible window back
 * through context.unlockUsedByCds. onRequest reads the packet payload in a fixed order (items,
 * buttons, prompt string, update info) into a SpecMessage, copies it into a TopologicalDiagramBean
 * and hands it to sendSpecMessage. For newer profile versions, sendSpecMessage sends only what
 * changed against cachedDiagram, using mergeDiagram and its two list helpers. handleInput records
 * user selections and window bounds in atomics that onRequest and sendStatus read later. All these
 * paths share the processor's fields and lock on the instance.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.LinesDTO;
import com.draronex.appcore.diagnosis.message.NodesDTO;
import com.draronex.appcore.diagnosis.message.PromptDTO;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.diagnosis.message.TopologicalDiagramBean;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.bluetooth2.Packet;

public final class TopologyProcessor extends BaseProcessor {
    /**
     * Last diagram sent in the new format, parsed back from its full JSON. It is the baseline that
     * mergeDiagram compares against; null makes the next send carry the whole diagram.
     */
    public TopologicalDiagramBean cachedDiagram;
    /**
     * Item count from the latest header. It bounds the key 255 window reply and is zeroed by
     * onStart and by a 65532 status.
     */
    public int itemCount;
    public SpecMessage specMessage;
    public BaseProcessor.UserInput request;
    /**
     * Set when a sent message had status 0. While it stays set, later messages with status 0 and
     * isNew nonzero are not sent; onStart and handleInput clear it.
     */
    public boolean replySent = false;
    /**
     * Window bounds come from input key -2, and the pending selection comes from input. A
     * pendingIndex of -1 means no selection is waiting.
     */
    public AtomicInteger minIndex;
    public AtomicInteger maxIndex;
    public AtomicInteger pendingIndex;
    public int selectedIndex;
    public boolean showMode;
    /**
     * Compared with each new itemCount so that a shrinking list turns on showMode.
     */
    public int previousItemCount = 0;
    /**
     * One reader, reused for every request and pointed at each new payload.
     */
    public ByteReader buffer;

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStart(int mode) {
        // The atomics are created only once, so their current values survive a restart while the
        // plain counters are reset.
        this.replySent = false;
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
        this.itemCount = 0;
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onStop(int oldMode) {
        // For old modes 4, 15 and 17 the cache is dropped, so the next diagram goes out in full
        // rather than as a difference.
        if (oldMode == 4 || oldMode == 15 || oldMode == 17) {
            this.cachedDiagram = null;
        }
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onRequest(DAVMServiceClient davm, Packet p, DAVMNotification param) {
        int key = p.getHeader().getParams().getKey();
        // key 255 only reports the current visible window, no new screen is built
        if (key == 255) {
            synchronized (this) {
                int left = 0;
                int right = 0;
                if (this.itemCount > 0) {
                    int min = this.minIndex.get();
                    int max = this.maxIndex.get();
                    // Example: itemCount 25, min 3, max 0 gives left 3 and right 10. With
                    // itemCount 5 and max 0, right is 5. With max 30, which is not below 25, right
                    // is 25.
                    left = min < this.itemCount ? min : 0;
                    if (max < this.itemCount) {
                        right = max != 0 ? max : this.itemCount > 10 ? 10 : this.itemCount;
                    } else {
                        right = this.itemCount;
                    }
                }
                context.unlockUsedByCds(65529, left, right);
                return;
            }
        }
        synchronized (this) {
            this.minIndex.get();
            this.maxIndex.get();
            this.specMessage = SpecMessage.newInstance();
            this.specMessage.title = CommonUtils.escapeString(p.getHeader().getTitle());
            this.itemCount = p.getHeader().getParams().getItemCount();
            // Example: previous count 12 and new count 8 give showMode true. Growing or equal
            // counts give false.
            this.showMode = this.previousItemCount > this.itemCount;
            this.previousItemCount = this.itemCount;
            boolean valid = true;
            if (this.buffer == null) {
                this.buffer = new ByteReader();
            }
            // The reader starts at the payload offset, so every read below advances through the
            // same byte array.
            this.buffer.data = p.getPayload();
            this.buffer.position = p.getPayloadOffset();
            if (this.itemCount > 0) {
                valid = readItems(this.buffer);
            } else {
                // An empty list also resets the window and drops any pending selection.
                this.specMessage.items = new ACTMessage.ACTItem[0];
                this.minIndex.set(0);
                this.maxIndex.set(0);
                this.pendingIndex.set(-1);
            }
            // A header index of 65535 is treated as none given; the last pending index from input
            // is used instead, if one exists.
            if (p.getHeader().getParams().getSelectedIndex() != 65535) {
                this.selectedIndex = p.getHeader().getParams().getSelectedIndex();
            } else if (this.pendingIndex.get() > -1) {
                this.selectedIndex = this.pendingIndex.get();
            }
            // Cleared whatever happened, so a pending selection is applied at most once.
            this.pendingIndex.set(-1);
            // If item parsing failed, no diagram is sent and the rest of the payload is not read,
            // but the status reply below still goes out.
            if (valid) {
                fillButtons(this.buffer, p);
                // The prompt string sits between the buttons and the update block, so these reads
                // must stay in this order. Its text is parsed as PromptDTO JSON further down.
                String prompt = this.buffer.readString("UTF-8");
                readUpdateInfo(this.buffer, p);
                this.specMessage.prompt = CommonUtils.escapeString(prompt);
                this.specMessage.winLeftIndex = p.getHeader().getParams().getLeftIndex();
                this.specMessage.winRightIndex = this.selectedIndex;
                this.specMessage.topologicalDiagramBean = new TopologicalDiagramBean();
                this.specMessage.topologicalDiagramBean.title = this.specMessage.title;
                this.specMessage.topologicalDiagramBean.promptDTO = JSON.parseObject(prompt, PromptDTO.class);
                this.specMessage.topologicalDiagramBean.winLeftIndex = this.specMessage.winLeftIndex;
                this.specMessage.topologicalDiagramBean.winRightIndex = this.selectedIndex;
                // Copied into ArrayLists because mergeDiagram and removeCommonItems remove entries
                // from these lists. A bare Arrays.asList view would reject removal.
                this.specMessage.topologicalDiagramBean.items = new ArrayList(Arrays.asList(this.specMessage.items));
                this.specMessage.topologicalDiagramBean.buttons = new ArrayList(Arrays.asList(this.specMessage.buttons));
                this.specMessage.topologicalDiagramBean.showMode = this.showMode;
                // Reset once copied, so only this one message carries the shrink flag.
                this.showMode = false;
                this.specMessage.topologicalDiagramBean.isNew = this.specMessage.isNew;
                this.specMessage.topologicalDiagramBean.status = this.specMessage.status;
                this.specMessage.topologicalDiagramBean.dtcCount = this.specMessage.dtcCount;
                this.specMessage.topologicalDiagramBean.dtcItems = this.specMessage.dtcItems;
                this.specMessage.topologicalDiagramBean.isUpdate = this.specMessage.isUpdate;
                this.specMessage.topologicalDiagramBean.updateIndex = this.specMessage.updateIndex;
                CommonUtils.sleepQuietly(30);
                sendSpecMessage(this.specMessage);
            }
            // Always sent, even when parsing failed, using the selected index as the right bound.
            sendStatus(p.getHeader().getParams().getLeftIndex(), this.selectedIndex);
            // sendSpecMessage has already recycled this message, so the reference is dropped.
            this.specMessage = null;
        }
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final void onDummyRequest(DavmServiceClient client, Packet p, DummyDAVMNotification param) {
        // The dummy path reuses onRequest; onRequest never reads the client or notification
        // arguments.
        onRequest(null, p, null);
    }

    @Override // com.draronex.appcore.diagnosis.BaseProcessor
    public final synchronized boolean handleInput(BaseProcessor.UserInput req) {
        this.request = req;
        boolean valid = req.values != null && req.values.length > 0;
        this.replySent = false;
        if (!valid) {
            return true;
        }
        if (req.key == -1) {
            // Integer.valueOf throws NumberFormatException on non-numeric text. The exception is
            // not caught here.
            this.pendingIndex.set(Integer.valueOf(req.values[0]).intValue());
            this.request.consumeKey();
        } else if (req.key == -2 && req.values.length == 2) {
            // Key -2 needs exactly two values, min then max. Keys -1 and -2 are consumed at once,
            // so sendStatus never reports them.
            this.minIndex.set(Integer.valueOf(req.values[0]).intValue());
            this.maxIndex.set(Integer.valueOf(req.values[1]).intValue());
            this.request.consumeKey();
        }
        // After keys 0, 65532 or 2 the next diagram is sent in full.
        if (req.key == 0 || req.key == 65532 || req.key == 2) {
            this.cachedDiagram = null;
        }
        // Keys 0 to 10 with one value also queue a selection. For the key itself, hasKey stays
        // true so sendStatus can report it.
        if (req.key >= 0 && req.key <= 10 && req.values.length == 1) {
            this.pendingIndex.set(Integer.valueOf(req.values[0]).intValue());
            return true;
        }
        return true;
    }

    /**
     * Reports the pending request key once and then consumes it. When no key is pending, or the
     * key is -1 or -2, 65529 is used.
     */
    public final synchronized void sendStatus(int left, int right) {
        int key = 65529;
        if (this.request != null && this.request.hasKey()) {
            key = this.request.key != -1 && this.request.key != -2 ? this.request.key : 65529;
            this.request.consumeKey();
        }
        int min = this.minIndex.get();
        int max = this.maxIndex.get();
        // The clamp applies only once a window is set. Example: min 5, max 20 moves left 2 to 5
        // and left 25 to 20, while left 10 stays.
        if (min > 0 || max > 0) {
            if (left < min) {
                left = min;
            } else if (left >= max) {
                left = max;
            }
        }
        context.unlockUsedByCds(key, left, right);
        if (key == 0 || key == 65532) {
            this.cachedDiagram = null;
        }
        // Key 65532 also resets the window, the pending selection and the item count, in addition
        // to dropping the cache above.
        if (key == 65532) {
            this.minIndex.set(0);
            this.maxIndex.set(0);
            this.pendingIndex.set(-1);
            this.itemCount = 0;
        }
    }

    public TopologyProcessor(DiagnosisSession diagSession) {
        // 37 is also the code that sendSpecMessage sets on outgoing messages.
        super(diagSession, 37);
    }

    public final synchronized void sendSpecMessage(SpecMessage msg) {
        if (msg == null) {
            return;
        }
        String body = "";
        // Defaults to the current cache, so the old format path leaves cachedDiagram unchanged.
        TopologicalDiagramBean nextCache = this.cachedDiagram;
        String protocolVer = context.core.clientConfig.loginState.getProfileVersionName();
        boolean isNew = false;
        // major versions above 6, and versions from 622 on (dots removed), take the topology diagram format
        if (!StringUtil.isNullOrEmpty(protocolVer) && protocolVer.contains(".")) {
            try {
                // Examples: "7.1" has major 7 and is new. "6.22" becomes 622 and is new. "6.3"
                // becomes 63 and "6.2.1" becomes 621, so both are old. Non-numeric text throws, is
                // caught and leaves the old format.
                if (Integer.parseInt(protocolVer.substring(0, protocolVer.indexOf('.'))) > 6 || Integer.parseInt(protocolVer.replace(".", "")) >= 622) {
                    isNew = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isNew) {
            if (msg.topologicalDiagramBean != null) {
                // The full JSON is taken before merging because mergeDiagram removes unchanged
                // entries from the bean's lists in place. The cache is then rebuilt from this full
                // JSON, so it holds the complete diagram and not the difference.
                String fullBody = JSON.toJSONString(msg.topologicalDiagramBean);
                body = this.cachedDiagram != null ? mergeDiagram(msg.topologicalDiagramBean) : fullBody;
                nextCache = StringUtil.isNullOrEmpty(fullBody) ? msg.topologicalDiagramBean : JSON.parseObject(fullBody, TopologicalDiagramBean.class);
            }
        } else {
            body = msg.toJsonString();
        }
        // A message is sent when its status is nonzero, when it lacks the update extension (isNew
        // 0), or when no status 0 reply has been sent since the flag was last cleared.
        if (msg.topologicalDiagramBean.status != 0 || msg.isNew == 0 || !this.replySent) {
            context.message.setBody(body);
            context.message.setCode(37);
            context.notifyListener();
            this.cachedDiagram = nextCache;
            this.replySent = msg.topologicalDiagramBean.status == 0;
        }
        // Recycled whether or not it was sent.
        msg.recycle();
    }

    public final void fillButtons(ByteReader buffer, Packet packet) {
        // The button count comes from the fixed header flag. Each button is a string followed by
        // an enabled byte, and its key is its position.
        int buttonCount = packet.getHeader().getFixedHeader().getFlag();
        this.specMessage.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
            button.key = i;
            button.mask = 0;
            button.text = CommonUtils.escapeString(buffer.readString("UTF-8"));
            button.enabled = buffer.readByte() != 0;
            this.specMessage.buttons[i] = button;
        }
    }

    public final boolean readItems(ByteReader buffer) {
        // Sized from itemCount, which onRequest sets before calling. On any read error it returns
        // false, and later slots of the array stay null.
        this.specMessage.items = null;
        this.specMessage.items = new ACTMessage.ACTItem[this.itemCount];
        for (int i = 0; i < this.specMessage.items.length; i++) {
            ACTMessage.ACTItem item = new ACTMessage.ACTItem();
            try {
                // A leading byte field on each item is read to move the reader past it.
                buffer.readBytes();
                item.id = i;
                item.name = CommonUtils.escapeString(buffer.readString("UTF-8"));
                item.value = CommonUtils.escapeString(buffer.readString("UTF-8"));
                item.unit = CommonUtils.escapeString(buffer.readString("UTF-8"));
                this.specMessage.items[i] = item;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public final void readUpdateInfo(ByteReader buffer, Packet packet) {
        // Only packets tagged "@NEWUIDATA1" carry the extension block. For other tags every
        // extension field stays zero or null.
        boolean isNew = packet.getHeader().getTag().equals("@NEWUIDATA1");
        this.specMessage.isNew = 0;
        this.specMessage.status = 0;
        this.specMessage.isUpdate = 0;
        this.specMessage.updateIndex = 0;
        this.specMessage.dtcCount = 0;
        this.specMessage.dtcItems = null;
        if (!isNew) {
            return;
        }
        this.specMessage.isNew = 1;
        // Extension layout: one status byte, one uint16 status per item in item order, then an
        // update byte.
        this.specMessage.status = buffer.readByte();
        for (int i = 0; i < this.specMessage.items.length; i++) {
            this.specMessage.items[i].status = buffer.readUint16();
        }
        this.specMessage.isUpdate = buffer.readByte();
        this.specMessage.updateIndex = 0;
        this.specMessage.dtcCount = 0;
        this.specMessage.dtcItems = null;
        // The update index and the DTC list follow only when the update byte is exactly 1.
        if (this.specMessage.isUpdate != 1) {
            return;
        }
        this.specMessage.updateIndex = buffer.readUint16();
        this.specMessage.dtcCount = buffer.readUint16();
        this.specMessage.dtcItems = null;
        // dtcCount comes from a uint16, so this return covers only a count of zero.
        if (this.specMessage.dtcCount <= 0) {
            return;
        }
        this.specMessage.dtcItems = new SpecMessage.DtcItem[this.specMessage.dtcCount];
        for (int i = 0; i < this.specMessage.dtcCount; i++) {
            SpecMessage.DtcItem dtcItem = new SpecMessage.DtcItem();
            // Each DTC entry is five UTF-8 strings in this order. Unlike item fields, they are not
            // escaped.
            dtcItem.code = buffer.readString("UTF-8");
            dtcItem.text = buffer.readString("UTF-8");
            dtcItem.status = buffer.readString("UTF-8");
            dtcItem.help = buffer.readString("UTF-8");
            dtcItem.info = buffer.readString("UTF-8");
            this.specMessage.dtcItems[i] = dtcItem;
        }
    }

    /**
     * Returns the new bean's JSON after removing items and line nodes that match the cache. When a
     * compared list size differs, it sets showMode and returns the whole new bean instead. On an
     * exception it returns an empty string.
     */
    public final String mergeDiagram(TopologicalDiagramBean newDiaBean) {
        String newDiagramData = "";
        try {
            if (this.cachedDiagram != null && newDiaBean != null) {
                if (this.cachedDiagram.items != null && newDiaBean.items != null) {
                    // Example: a cache of 6 items against a new list of 7 gives a full diagram
                    // with showMode true.
                    if (newDiaBean.items.size() != this.cachedDiagram.items.size()) {
                        newDiaBean.showMode = true;
                        return JSON.toJSONString(newDiaBean);
                    }
                    List<ACTMessage.ACTItem> newitem = removeCommonItems(this.cachedDiagram.items, newDiaBean.items);
                    newDiaBean.items = newitem;
                }
                // Prompts are compared only when their names are equal; otherwise the prompt goes
                // out unchanged.
                if (this.cachedDiagram.promptDTO != null && newDiaBean.promptDTO != null && newDiaBean.promptDTO.getName().equals(this.cachedDiagram.promptDTO.getName())) {
                    if (newDiaBean.promptDTO.getForks() != null && newDiaBean.promptDTO.getForks().size() > 0) {
                        if (this.cachedDiagram.promptDTO.getForks() != null && this.cachedDiagram.promptDTO.getForks().size() > 0) {
                            for (int i = 0; i < newDiaBean.promptDTO.getForks().size(); i++) {
                                PromptDTO fork = newDiaBean.promptDTO.getForks().get(i);
                                // Forks are paired by name, and the lines inside a matched pair
                                // are then paired by name.
                                for (int j = 0; j < this.cachedDiagram.promptDTO.getForks().size(); j++) {
                                    PromptDTO oldFork = this.cachedDiagram.promptDTO.getForks().get(j);
                                    if (fork != null && oldFork != null && fork.getName().equals(oldFork.getName())) {
                                        if (fork.getLines() != null && fork.getLines().size() > 0) {
                                            if (oldFork.getLines() != null && oldFork.getLines().size() > 0) {
                                                // A different line count in a matched fork forces
                                                // the full diagram.
                                                if (oldFork.getLines().size() != fork.getLines().size()) {
                                                    newDiaBean.showMode = true;
                                                    return JSON.toJSONString(newDiaBean);
                                                }
                                                for (int k = 0; k < oldFork.getLines().size(); k++) {
                                                    LinesDTO oldLine = oldFork.getLines().get(k);
                                                    for (int l = 0; l < fork.getLines().size(); l++) {
                                                        LinesDTO newLine = fork.getLines().get(l);
                                                        if (!StringUtil.isNullOrEmpty(newLine.getName()) && !StringUtil.isNullOrEmpty(oldLine.getName()) && newLine.getName().equals(oldLine.getName()) && newLine.getNodes() != null && oldLine.getNodes() != null) {
                                                            // A node count change forces a full send only when
                                                            // the old line had nodes. Against an empty old line,
                                                            // every new node is kept.
                                                            if (newLine.getNodes().size() != oldLine.getNodes().size()) {
                                                                if (oldLine.getNodes().size() > 0) {
                                                                    newDiaBean.showMode = true;
                                                                    return JSON.toJSONString(newDiaBean);
                                                                }
                                                            }
                                                            List<NodesDTO> newNodes = removeCommonNodes(newLine.getNodes(), oldLine.getNodes());
                                                            // The filtered list replaces the new line's nodes in
                                                            // place, so later serialization sees only the
                                                            // changed nodes.
                                                            fork.getLines().get(l).setNodes(newNodes);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (newDiaBean.promptDTO.getLines() != null && newDiaBean.promptDTO.getLines().size() > 0 && this.cachedDiagram.promptDTO.getLines() != null) {
                        // With no forks, top-level lines are compared by the same rules, as long
                        // as the cached prompt has lines.
                        if (this.cachedDiagram.promptDTO.getLines().size() > 0) {
                            if (this.cachedDiagram.promptDTO.getLines().size() != newDiaBean.promptDTO.getLines().size()) {
                                newDiaBean.showMode = true;
                                return JSON.toJSONString(newDiaBean);
                            }
                            for (int i = 0; i < this.cachedDiagram.promptDTO.getLines().size(); i++) {
                                LinesDTO oldLine = this.cachedDiagram.promptDTO.getLines().get(i);
                                for (int j = 0; j < newDiaBean.promptDTO.getLines().size(); j++) {
                                    LinesDTO newLine = newDiaBean.promptDTO.getLines().get(j);
                                    if (!StringUtil.isNullOrEmpty(newLine.getName()) && !StringUtil.isNullOrEmpty(oldLine.getName()) && newLine.getName().equals(oldLine.getName()) && newLine.getNodes() != null && oldLine.getNodes() != null) {
                                        if (newLine.getNodes().size() != oldLine.getNodes().size()) {
                                            if (oldLine.getNodes().size() > 0) {
                                                newDiaBean.showMode = true;
                                                return JSON.toJSONString(newDiaBean);
                                            }
                                        }
                                        List<NodesDTO> newNodes = removeCommonNodes(newLine.getNodes(), oldLine.getNodes());
                                        newDiaBean.promptDTO.getLines().get(j).setNodes(newNodes);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no size check returned early. Any node and item removals above are
            // included.
            newDiagramData = JSON.toJSONString(newDiaBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newDiagramData;
    }

    /**
     * Removes from the new list every node that equals some old node on name, abbr, checked,
     * dtccount, string, status and nodetype. Example: new [A, B, C] against old [B] returns [A,
     * C]. A null or empty new list returns the old list instead.
     */
    public static List<NodesDTO> removeCommonNodes(List<NodesDTO> newNodesDTO, List<NodesDTO> oldNodesDTO) {
        if (newNodesDTO == null || newNodesDTO.size() == 0) {
            return oldNodesDTO;
        }
        try {
            for (int i = 0; i < newNodesDTO.size(); i++) {
                NodesDTO newNode = newNodesDTO.get(i);
                for (int j = 0; j < oldNodesDTO.size(); j++) {
                    NodesDTO oldNode = oldNodesDTO.get(j);
                    if (newNode.getName().equals(oldNode.getName()) && newNode.getAbbr().equals(oldNode.getAbbr()) && newNode.getChecked() == oldNode.getChecked() && newNode.getDtccount() == oldNode.getDtccount() && newNode.getString().equals(oldNode.getString()) && newNode.getStatus() == oldNode.getStatus() && newNode.getNodetype() == oldNode.getNodetype()) {
                        newNodesDTO.remove(newNode);
                        // Stepping back re-reads the index that the removal shifted the next node
                        // into, so no node is skipped.
                        i--;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newNodesDTO;
    }

    /**
     * Arguments are old then new, the reverse order of removeCommonNodes. Items match on id, name,
     * value and unit. Example: new items with ids 0 to 2 where only item 1 changed value return
     * only item 1.
     */
    public static List<ACTMessage.ACTItem> removeCommonItems(List<ACTMessage.ACTItem> oldItems, List<ACTMessage.ACTItem> newItems) {
        try {
            for (int i = 0; i < newItems.size(); i++) {
                ACTMessage.ACTItem item = newItems.get(i);
                for (int j = 0; j < oldItems.size(); j++) {
                    ACTMessage.ACTItem oldItem = oldItems.get(j);
                    if (item.id == oldItem.id && item.name.equals(oldItem.name) && item.value.equals(oldItem.value) && item.unit.equals(oldItem.unit)) {
                        // Removing by object takes the first equal element. The index is then
                        // stepped back so the following item is not skipped.
                        newItems.remove(item);
                        i--;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newItems;
    }
}
