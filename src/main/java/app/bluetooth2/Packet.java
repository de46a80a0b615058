/*
 * Models one frame exchanged with the diagnosis side: a 276-byte header followed by a body. The
 * header is a 16-byte fixed part, two 128-byte text fields and a 4-byte size. parse builds the
 * nested header objects from a byte array and keeps the whole array as the body, with its start
 * just past the header; writeTo serialises header and body back into a Netty ByteBuf. Many getters
 * and setters are aliases for the same few fields, so handlers can use the name of the frame kind
 * they process. updateSize, which every body change calls, keeps the header's size equal to header
 * length plus body length.
 */
package app.bluetooth2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.common.PacketBytes;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

public final class Packet implements Serializable {
    /**
     * body
     */
    private byte[] body;

    /**
     * bodyIndex
     */
    private int bodyIndex;

    /**
     * Holds the parsed or assigned header. reset, writeTo and Frame need it set, and updateSize
     * does nothing while it is null.
     */
    private PacketHeader header;

    /**
     * 解析数据包
     *
     * @param bytes 数据包缓冲区
     */
    public static Packet parse(byte[] bytes, int offset) {
        // Header fields are read at absolute positions 0..275, so the array must hold at least 276
        // bytes. A shorter array returns null.
        if (bytes.length < PacketHeader.SIZE) {
            return null;
        } else {
            // The empty encoding makes PacketHeader.parse decode both text fields as UTF-8.
            PacketHeader header = PacketHeader.parse(bytes, offset, "");
            if (header == null) return null;

            final Packet packet = new Packet();

            packet.setHeader(header);
            // setPayload resets bodyIndex to 0, so bodyIndex is set after it and updateSize runs
            // again. For example, a 300-byte array gives a 24-byte body starting at index 276 and
            // a size of 300.
            packet.setPayload(bytes);
            packet.bodyIndex = PacketHeader.SIZE;
            packet.updateSize();

            return packet;
        }
    }

    /**
     * 重置
     */
    public final void reset() {
        // Zeroes the header and drops the body, which leaves the size at 276 because a null body
        // counts as zero bytes.
        header.reset();
        setPayload(null);
    }

    /**
     * 写入buffer
     */
    public final int writeTo(ByteBuf out) {
        // Emits the 276 header bytes, then the body from bodyIndex to its end, and returns the
        // total. The 300-byte parsed array writes 276 + 24 = 300 bytes.
        header.writeTo(out);

        if (body != null && body.length > 0) {
            out.writeBytes(body, bodyIndex, body.length - bodyIndex);
        }
        return (body == null ? 0 : body.length - bodyIndex) + PacketHeader.SIZE;
    }

    public final void updateSize() {
        if (header == null) return;
        // Body bytes before bodyIndex are not counted, and a missing body gives exactly the header
        // length.
        header.size = (body == null ? 0 : body.length - bodyIndex) + PacketHeader.SIZE;
    }

    public final byte[] getPayload() {
        return body;
    }

    public final int getPayloadOffset() {
        return bodyIndex;
    }

    public final PacketHeader getHeader() {
        return header;
    }

    /*
     * The names the handlers use for the header, the body and the body's start.
     */
    public final PacketHeader getInfo() {
        return header;
    }

    public final byte[] getData() {
        return body;
    }

    public final byte[] getContent() {
        return body;
    }

    public final byte[] getBytes() {
        return body;
    }

    public final int getDataOffset() {
        return bodyIndex;
    }

    public final int getContentOffset() {
        return bodyIndex;
    }

    public final int getOffset() {
        return bodyIndex;
    }

    /** The start of the body in getData(), as ByteReader.wrap takes it. */
    public final int getLength() {
        return bodyIndex;
    }

    public final void setData(byte[] payload) {
        setPayload(payload);
    }

    public final void setContent(byte[] payload) {
        setPayload(payload);
    }

    /**
     * The frame as the CDS processor reads it: the fixed header as its header, the title, the
     * layout tag as its lock name.
     */
    public final Frame getFrame() {
        // Each call wraps this packet in a new view, so a change made through the frame lands in
        // this packet.
        return new Frame(this);
    }

    /**
     * A thin view that reads its packet's current header on every call instead of copying it.
     */
    public static final class Frame {
        private final Packet packet;

        Frame(Packet packet) {
            this.packet = packet;
        }

        public final FixedHeader getHeader() {
            return packet.header.getFixedHeader();
        }

        public final String getTitle() {
            return packet.header.getTitle();
        }

        public final String getLockName() {
            return packet.header.getTag();
        }

        /** The body becomes the readable bytes of the buffer. */
        public final void setPayload(ByteBuf buffer) {
            // setPayload then starts the body at index 0 and recomputes the size.
            packet.setPayload(buffer == null ? null : io.netty.buffer.ByteBufUtil.getBytes(buffer));
        }
    }

    public final void setPayload(byte[] payload) {
        body = payload;
        // A new body always starts at index 0; parse moves the start afterwards.
        bodyIndex = 0;
        updateSize();
    }

    public final void setHeader(PacketHeader h) {
        this.header = h;
    }

    @Override
    @NonNull
    public final String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Holds the first 16 header bytes: one type byte, four big-endian 16-bit counters, three
     * single-byte fields and a 32-bit total.
     */
    public final static class FixedHeader implements Serializable {
        /**
         * 类型
         */
        private int type;

        /**
         * 总数量
         */
        private int itemCount;

        /**
         * 总游标
         */
        private int itemIndex;

        /**
         * 显示行
         */
        private int focusIndex;

        /**
         * 选中行
         */
        private int selectedIndex;

        /**
         * 状态
         */
        private int state;

        /**
         * 标志
         */
        private int flag;

        /**
         * 标记
         */
        private int mark;

        /**
         * 按钮值
         */
        private int button;

        /**
         * 总大小
         */
        private long total;

        /**
         * 解析固定头
         *
         * @param bytes 字节数组
         * @return FixedHeader
         */
        public static FixedHeader parse(byte[] bytes, int offset) {
            // Only an empty array is rejected; any other array shorter than 16 bytes throws
            // ArrayIndexOutOfBoundsException below. Fields are read from indexes 0 to 15 whatever
            // offset is.
            if (bytes.length == 0 || bytes.length < offset + 0) return null;

            FixedHeader header = new FixedHeader();

            header.setType(bytes[0] & 0xFF);
            // Two bytes are combined big-endian: 0x01 0x02 gives 258. The mask keeps each counter
            // within 0..65535.
            header.setItemCount(((((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF)) & 0xFFFF));
            header.setItemIndex(((((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF)) & 0xFFFF));
            header.setFocusIndex(((((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF)) & 0xFFFF));
            header.setSelectedIndex(((((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF)) & 0xFFFF));
            header.state = (bytes[9] & 0xFF);
            header.setFlag((bytes[10] & 0xFF));
            // Byte 11 fills both mark and button, so they are equal after parsing.
            int i = (bytes[11] & 0xFF);
            header.mark = i;
            header.button = i;

            // The four bytes form a signed int, so 0xFF 0xFF 0xFF 0xFF becomes -1 when widened
            // into total.
            int v = (((bytes[12] & 0xFF) << 24) | ((bytes[13] & 0xFF) << 16) | ((bytes[14] & 0xFF) << 8) | (bytes[15] & 0xFF));

            header.total = v;

            return header;
        }

        /**
         * 序列化
         */
        public final void writeTo(ByteBuf bytes) {
            // Writes exactly 16 bytes in the order parse reads them. button has no slot of its
            // own; mark supplies byte 11.
            bytes.writeByte(type);
            // writeShort and writeByte keep only the low 16 and 8 bits, so a count of 65536 goes
            // out as 0.
            bytes.writeShort(itemCount);
            bytes.writeShort(itemIndex);
            bytes.writeShort(focusIndex);
            bytes.writeShort(selectedIndex);
            bytes.writeByte(state);
            bytes.writeByte(flag);
            bytes.writeByte(mark);

            // The cast keeps only the low 32 bits of total.
            bytes.writeInt((int) total);
        }

        public final void reset() {
            this.type = 0;
            this.itemCount = 0;
            this.itemIndex = 0;
            this.focusIndex = 0;
            this.selectedIndex = 0;
            this.state = 0;
            this.flag = 0;
            this.mark = 0;
            this.button = 0;
            this.total = 0;
        }

        /*
         * The names the handlers use for the fields, by field. Every reply writes the user's key
         * (a 0xFFxx code or an item index) into the 4-byte total field.
         * type: getViewType
         * itemCount: getCount, getRowCount, getGroupCount, getSelectCount, setCount,
         *     setValueCount
         * itemIndex: getFirstIndex, getLeftIndex, getColumnCount, getSerial, getFieldCount,
         *     getExtraCount, setStart, setStartIndex, setIndex
         * focusIndex: getFocus, setEnd, setEndIndex
         * selectedIndex: getSelectIndex, getNextCode, setSelectIndex, setSelection, setSelected,
         *     setValue
         * state: getMode, getLockMode, getMaskMode, setState, setStatus, setIpResult
         * flag: getFlags, getButtonFlags, getSubType
         * button: getButtonMode, getButtonCount, getInputType, getDataType
         * total: getKey, getCode, getCommand, setKey, setKeyword, setCommand, setResult,
         *     setResultCode
         */
        public final int getViewType() {
            return type;
        }


        public final int getCount() {
            return itemCount;
        }

        public final int getRowCount() {
            return itemCount;
        }

        public final int getGroupCount() {
            return itemCount;
        }

        public final int getSelectCount() {
            return itemCount;
        }

        public final void setCount(int count) {
            itemCount = count;
        }

        public final void setValueCount(int count) {
            itemCount = count;
        }

        public final int getFirstIndex() {
            return itemIndex;
        }

        public final int getLeftIndex() {
            return itemIndex;
        }

        public final int getColumnCount() {
            return itemIndex;
        }

        public final int getSerial() {
            return itemIndex;
        }

        public final int getFieldCount() {
            return itemIndex;
        }

        public final int getExtraCount() {
            return itemIndex;
        }

        public final void setStart(int index) {
            itemIndex = index;
        }

        public final void setStartIndex(int index) {
            itemIndex = index;
        }

        public final void setIndex(int index) {
            itemIndex = index;
        }

        public final int getFocus() {
            return focusIndex;
        }

        public final void setEnd(int index) {
            focusIndex = index;
        }

        public final void setEndIndex(int index) {
            focusIndex = index;
        }

        public final int getSelectIndex() {
            return selectedIndex;
        }

        public final int getNextCode() {
            return selectedIndex;
        }

        public final void setSelectIndex(int index) {
            selectedIndex = index;
        }

        public final void setSelection(int index) {
            selectedIndex = index;
        }

        public final void setSelected(int index) {
            selectedIndex = index;
        }

        public final void setValue(int value) {
            selectedIndex = value;
        }

        public final int getMode() {
            return state;
        }

        public final int getLockMode() {
            return state;
        }

        public final int getMaskMode() {
            return state;
        }

        public final void setState(int state) {
            this.state = state;
        }

        public final void setStatus(int status) {
            this.state = status;
        }

        public final void setIpResult(int result) {
            this.state = result;
        }

        public final int getFlags() {
            return flag;
        }

        public final int getButtonFlags() {
            return flag;
        }


        public final int getSubType() {
            return flag;
        }

        public final int getButtonMode() {
            return button;
        }

        public final int getInputType() {
            return button;
        }

        public final int getDataType() {
            return button;
        }

        public final int getButtonCount() {
            return button;
        }

        public final int getKey() {
            return (int) total;
        }

        public final int getCode() {
            return (int) total;
        }

        public final int getCommand() {
            return (int) total;
        }

        public final void setKey(int key) {
            total = key;
        }

        public final void setKeyword(int key) {
            total = key;
        }

        public final void setCommand(int key) {
            total = key;
        }

        public final void setResult(int key) {
            total = key;
        }

        public final void setResultCode(int key) {
            total = key;
        }

        public final int getButton() {
            return button;
        }

        public final int getFlag() {
            return flag;
        }

        public final int getFocusIndex() {
            return focusIndex;
        }

        public final int getItemCount() {
            return itemCount;
        }

        public final int getItemIndex() {
            return itemIndex;
        }

        public final int getMark() {
            return mark;
        }

        public final int getType() {
            return type;
        }

        public final int getSelectedIndex() {
            return selectedIndex;
        }

        public final int getState() {
            return state;
        }

        public final void setFlag(int flag) {
            this.flag = flag;
        }

        public final void setFocusIndex(int index) {
            focusIndex = index;
        }

        public final void setItemCount(int itemCount) {
            this.itemCount = itemCount;
        }

        public final void setItemIndex(int index) {
            itemIndex = index;
        }

        public final void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public final void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Holds the fixed header, the two 128-byte text fields at offsets 16 and 144, and the size at
     * offsets 272 to 275.
     */
    public final static class PacketHeader implements Serializable {
        /**
         * 定长头
         */
        private FixedHeader fixedHeader;

        /**
         * 标题
         */
        private String title;

        /**
         * 附加参数
         */
        private String info;

        /**
         * 总大小 4 byte
         */
        private long size;

        /**
         * size
         */
        public static final int SIZE = 16 + 256 + 4;

        /**
         * 解析头
         *
         * @param bytes 字节数组
         * @return PacketHeader
         */
        public static PacketHeader parse(byte[] bytes, int offset, String encode) {
            // As in FixedHeader.parse, offset is used only in this check. Packet.parse has already
            // ensured the 276 bytes that the absolute reads below need.
            if (bytes.length < offset + 0) return null;

            if (TextUtils.isEmpty(encode)) {
                encode = "UTF-8";
            }

            PacketHeader header = new PacketHeader();
            FixedHeader fixedHeader = FixedHeader.parse(bytes, offset);
            if (fixedHeader == null) return null;
            header.setFixedHeader(fixedHeader);

            PacketBytes.ByteReader br = new PacketBytes.ByteReader();
            br.data = bytes;

            // The title is read from byte 16, right after the fixed header. A read failure is
            // logged and leaves the title null.
            br.position = 16;
            try {
                header.setTitle(br.readString(encode));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Info starts at byte 144, 128 bytes after the title; a read failure leaves it null.
            br.position = 144;
            try {
                header.info = br.readString(encode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Adding 256 to a negative byte gives its unsigned value, so this is a big-endian read
            // of bytes 272..275. The shifts happen in int, so a first byte of 0x80 or more makes
            // the size negative.
            long v = (((bytes[272] < 0 ? bytes[272] + 256 : bytes[272]) << 24) |
                    ((bytes[273] < 0 ? bytes[273] + 256 : bytes[273]) << 16) |
                    ((bytes[274] < 0 ? bytes[274] + 256 : bytes[274]) << 8) |
                    (bytes[275] < 0 ? bytes[275] + 256 : bytes[275]));

            header.size = v;

            return header;
        }

        /**
         * 写入buffer
         */
        public final void writeTo(ByteBuf out) {
            fixedHeader.writeTo(out);

            // Each text field goes out as exactly 128 bytes, zero-padded after its UTF-8 text. If
            // the encoded text is longer than 128 bytes, arraycopy throws before copying anything,
            // and the caught exception leaves the field all zeros.
            byte[] bytes = new byte[256 / 2];
            byte[] bytes_ = null;
            if (!TextUtils.isEmpty(title)) {
                try {
                    bytes_ = title.getBytes("UTF-8");
                    System.arraycopy(bytes_, 0, bytes, 0, bytes_.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            out.writeBytes(bytes, 0, bytes.length);

            // A fresh array is used, so no title bytes carry over into the info field.
            bytes = new byte[256 / 2];
            if (!TextUtils.isEmpty(info)) {
                try {
                    bytes_ = info.getBytes("UTF-8");
                    System.arraycopy(bytes_, 0, bytes, 0, bytes_.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            out.writeBytes(bytes, 0, bytes.length);

            // Writes the stored size rather than recomputing it; Packet.updateSize is what keeps
            // it current.
            out.writeInt((int) this.size);
        }

        public final void reset() {
            this.fixedHeader.reset();
            this.title = "";
            this.info = "";
            // Size goes back to the bare header length, which matches an empty body.
            this.size = PacketHeader.SIZE;
        }

        public final FixedHeader getFixedHeader() {
            return fixedHeader;
        }

        /**
         * The 128-byte info field: the layout tag of the frame, e.g. "@REFERENCE" or
         * "@NEWUIDATA1".
         */
        public final String getTag() {
            return info;
        }

        public final String getLayoutTag() {
            return info;
        }

        /** The title field; the voltage/temperature frames carry the system name in it. */
        public final String getSystemName() {
            return title;
        }

        /*
         * The handlers read the fixed header under the name of the frame kind they handle (menu,
         * table, command ...); each of these is the same fixed header.
         */
        public final FixedHeader getInfo() {
            return fixedHeader;
        }

        public final FixedHeader getCommand() {
            return fixedHeader;
        }

        public final FixedHeader getParams() {
            return fixedHeader;
        }

        public final FixedHeader getBody() {
            return fixedHeader;
        }

        public final FixedHeader getControl() {
            return fixedHeader;
        }

        public final FixedHeader getDetail() {
            return fixedHeader;
        }

        public final FixedHeader getMenu() {
            return fixedHeader;
        }

        public final FixedHeader getTable() {
            return fixedHeader;
        }

        public final FixedHeader getFlags() {
            return fixedHeader;
        }

        public final void writeHeader(ByteBuf out) {
            writeTo(out);
        }

        public final String getTitle() {
            return title;
        }

        public final void setFixedHeader(FixedHeader fixedHeader) {
            this.fixedHeader = fixedHeader;
        }

        public final void clearInfo() {
            // An empty info is written as 128 zero bytes.
            this.info = "";
        }

        public final void resetSize() {
            // Returns to the bare header length until Packet.updateSize sets it on the next body
            // change.
            this.size = SIZE;
        }

        public final void setTitle(String title) {
            this.title = title;
        }
    }
}
