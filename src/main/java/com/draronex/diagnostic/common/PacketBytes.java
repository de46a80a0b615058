/*
 * Encodes and decodes simple byte layouts: big-endian integers, blocks prefixed with a 16-bit
 * length, and zero-terminated UTF-8 strings. The static helpers build these pieces, and ByteReader
 * walks an array with a cursor that each read advances past what it consumed, so reads must follow
 * the order the data was written in.
 */
package com.draronex.diagnostic.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public final class PacketBytes
{
    // Reads up to the first 8 bytes as a big-endian value.
    public static long bytesToLong(final byte[] array)
    {
        // Bytes past the eighth are ignored, and fewer than 8 fill only the low bytes: {0x01,
        // 0x02} gives 0x0102 = 258, and an empty array gives 0.
        final int count = (array.length > 8) ? 8 : array.length;
        long result = 0L;
        for (int i = 0; i < count; ++i)
        {
            result |= (0xFFL & (long)array[i]) << (count - 1 - i) * 8;
        }
        return result;
    }
    
    // Prepends a big-endian 16-bit length; null or empty input gives a zero length only.
    public static byte[] withLengthPrefix(final byte[] array) {
        if (array == null || array.length == 0) {
            return new byte[] { 0, 0 };
        }
        final byte[] newArray = new byte[2 + array.length];
        // The prefix keeps only the low 16 bits of the length: 300 bytes give 0x01 0x2C, while
        // 70000 bytes would give 4464 yet still copy every byte.
        newArray[0] = (byte)(array.length >> 8 & 0xFF);
        newArray[1] = (byte)(array.length & 0xFF);
        System.arraycopy(array, 0, newArray, 2, array.length);
        return newArray;
    }

    public static byte[] toNullTerminated(final String s) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(s)) {
            // Null and empty both become a lone zero byte, which readString reads back as "".
            return new byte[] { 0 };
        }
        final byte[] bytes = s.getBytes("UTF-8");
        final byte[] newArray = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, newArray, 0, bytes.length);
        newArray[newArray.length - 1] = 0;
        return newArray;
    }


    /**
     * A cursor over a byte array it does not copy; wrap sets both fields.
     */
    public static final class ByteReader
    {
        public byte[] data;
        public int position;

        // Advances past the next zero byte and returns its index, or -1 if none is left.
        public final int findTerminator() {
            // Null or empty data gives -1 without moving; when no zero byte is found, position is
            // left at the array's end, so later reads see nothing.
            int position = -1;
            if (this.data != null) {
                if (this.data.length != 0) {
                    if (this.position >= this.data.length) {
                        return -1;
                    }
                    while (this.data[this.position] != 0) {
                        if (++this.position >= this.data.length) {
                            return -1;
                        }
                    }
                    position = this.position++;
                }
            }
            return position;
        }

        public final byte[] readBytes() {
            final int length = this.readUint16();
            // Reads the block that withLengthPrefix writes; if fewer than length bytes remain,
            // arraycopy throws after the two length bytes were already consumed.
            final byte[] newArray = new byte[length];
            if (length > 0) {
                System.arraycopy(data, position, newArray, 0, length);
                position += length;
            }
            return newArray;
        }

        public final byte readByte() {
            if (this.data == null || this.data.length == 0 || this.position >= this.data.length) {
                throw new IndexOutOfBoundsException();
            }
            return this.data[this.position++];
        }

        public final String readString() {
            return this.readString("UTF-8");
        }

        public final String readText() {
            return this.readString("UTF-8");
        }

        /**
         * A 32-bit big-endian value, as readUint32 reads it.
         */
        public final long readLong() {
            return this.readUint32();
        }

        public final int readInt() {
            return (int) this.readUint32();
        }

        public final String readString(final String s) {
            final int start = this.position;
            final int terminator = this.findTerminator();
            if (terminator < 0) {
                return "";
            }
            // Example: bytes 'A','B',0 from position 0 end at terminator 2, so length 2 gives "AB"
            // and position becomes 3.
            final int length = terminator - start;
            if (length == 0) {
                return "";
            }
            final byte[] newArray = new byte[length];
            System.arraycopy(this.data, start, newArray, 0, length);
            try {
                // A lone byte below 33, a control character or space, is read as an empty string.
                if (length == 1 && newArray[0] < 33) {
                    return "";
                }
                return new String(newArray, s);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
        
        public final long readUint32() {
            if (this.data == null || this.data.length == 0 || this.position + 4 > this.data.length) {
                throw new IndexOutOfBoundsException();
            }
            // Masking to 0xFFFFFFFF keeps the result unsigned: bytes FF FF FF FF give 4294967295,
            // which readInt casts back to -1.
            return (((this.data[this.position++] & 0xFF) << 24 | (this.data[this.position++] & 0xFF)
                << 16 | (this.data[this.position++] & 0xFF) << 8 | (this.data[this.position++] & 0xFF)) & 0xFFFFFFFFL);
        }
        
        public final int readUint16() {
            if (this.data == null || this.data.length == 0 || this.position + 2 > this.data.length) {
                throw new IndexOutOfBoundsException();
            }
            return ((this.data[this.position++] & 0xFF) << 8 | (this.data[this.position++] & 0xFF)) & 0xFFFF;
        }
        
        public final ByteReader wrap(final byte[] data, final int position) {
            this.data = data;
            this.position = position;
            return this;
        }
        
        /**
         * Consumes the string just as readString does, but returns its byte count, or 0 when no
         * terminator remains.
         */
        public final int stringLength() {
            final int start = this.position;
            final int terminator = this.findTerminator();
            if (terminator < 0) {
                return 0;
            }
            return terminator - start;
        }
    }
}
