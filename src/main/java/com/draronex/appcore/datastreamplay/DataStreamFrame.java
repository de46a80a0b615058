/*
 * Holds one recorded data-stream frame and converts it to and from a Netty ByteBuf. The wire
 * layout is a 28-byte head followed by the content bytes: timestamp, previous-frame offset and
 * next-frame offset as three longs, then the content size as an int. readFromBuffer and
 * writeToBuffer use the same field order, so a frame written by one can be read back by the other.
 * The offsets are carried as they are and never checked.
 */
package com.draronex.appcore.datastreamplay;

import io.netty.buffer.ByteBuf;

public class DataStreamFrame {
    private byte[] content;
    private long nextFrameOffset;
    private long prevFrameOffset;
    private long timestamp;
    /**
     * Set from the buffer on read and from content.length on write; it has no getter, so callers
     * use getContent().length.
     */
    private int contentSize;
    /**
     * The head is three 8-byte longs plus one 4-byte int: 3 × 8 + 4 = 28.
     */
    public static final int FRAME_HEAD_SIZE=28;

    /**
     * Returns null when the buffer has nothing readable. Otherwise it reads the head in write
     * order; if the buffer holds fewer bytes than the head or the stated size, Netty's reads throw
     * IndexOutOfBoundsException.
     */
    public static DataStreamFrame readFromBuffer(ByteBuf buf)
    {
        if (!buf.isReadable())
        {
            return null;
        }
        if (buf.readableBytes()==0)
        {
            return null;
        }
        DataStreamFrame dataStreamFrame= new DataStreamFrame();
        dataStreamFrame.setTimestamp(buf.readLong());
        dataStreamFrame.setPrevFrameOffset(buf.readLong());
        dataStreamFrame.setNextFrameOffset(buf.readLong());
        dataStreamFrame.contentSize=buf.readInt();
        // A size of zero or less leaves content null, and writeToBuffer then refuses to write that
        // frame.
        if (dataStreamFrame.contentSize >0) {
            dataStreamFrame.setContent(new byte[dataStreamFrame.contentSize]);
            buf.readBytes(dataStreamFrame.getContent(), 0, dataStreamFrame.contentSize);
        }
        return dataStreamFrame;
    }

    public byte[] getContent() {
        return content;
    }

    public long getNextFrameOffset() {
        return nextFrameOffset;
    }

    public long getPrevFrameOffset() {
        return prevFrameOffset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setNextFrameOffset(long nextFrameOffset) {
        this.nextFrameOffset = nextFrameOffset;
    }

    public void setPrevFrameOffset(long prevFrameOffset) {
        this.prevFrameOffset = prevFrameOffset;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns false and writes nothing for null or empty content. Otherwise it first refreshes
     * contentSize so the size field matches the bytes written; for example, 10 content bytes
     * append 28 + 10 = 38 bytes.
     */
    public boolean writeToBuffer(ByteBuf buf)
    {
        if (content==null || content.length==0)
        {
            return false;
        }
        contentSize=content.length;
        buf.writeLong(timestamp);
        buf.writeLong(prevFrameOffset);
        buf.writeLong(nextFrameOffset);
        buf.writeInt(contentSize);
        buf.writeBytes(content);
        return true;
    }
}
