/*
 * Creates or truncates the file in start(), appends each pushed message as one frame, and closes
 * it in stop(). start, pushCdsMessage and stop synchronize on the instance, so the file handle,
 * frameCount and lastFrameOffset are changed by one thread at a time. started is volatile so
 * isStarted can read it without the lock. Messages pushed before start or after stop are dropped.
 */
package app.datastream5;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.datastreamplay.DataStreamFrame;
import com.draronex.appcore.diagnosis.message.CDSMessage;

import app.archive.BlobCodec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the data-stream messages of a session into the file that DataStreamPlayer plays: the
 * 14-byte ASCII magic "LXH-DATASTREAM", the int frame count, then frames of a 28-byte head
 * (timestamp, previous and next frame offsets, content size) and the BlobCodec-encoded
 * CDSMessage JSON.
 */
public final class DataSource {
    public static final String MAGIC = "LXH-DATASTREAM";

    public final String path;
    public RandomAccessFile file;
    public int frameCount;
    public long lastFrameOffset;
    private volatile boolean started;

    public DataSource(String path) {
        this.path = path;
    }

    public final synchronized boolean start() {
        if (started) {
            return true;
        }
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file = new RandomAccessFile(target, "rw");
            // Reusing an existing path discards its old frames.
            file.setLength(0);
            file.write(MAGIC.getBytes("ASCII"));
            // The count starts at 0 and is patched after each frame, so the first frame begins at
            // offset 18 (14 magic bytes plus this int).
            file.writeInt(0);
            frameCount = 0;
            lastFrameOffset = 0;
            started = true;
        } catch (IOException e) {
            // close releases a handle that was opened before the failure, and started stays false,
            // so start returns false.
            Log.e("DataSource", "can't start record " + path, e);
            close();
        }
        return started;
    }

    public final boolean isStarted() {
        return started;
    }

    public final synchronized void pushCdsMessage(CDSMessage message) {
        if (!started || message == null) {
            return;
        }
        try {
            byte[] content = BlobCodec.encode(JSON.toJSONString(message));
            long offset = file.length();
            file.seek(offset);
            file.writeLong(System.currentTimeMillis());
            // The first frame points back to itself. Example: the first frame at 18 stores 18, and
            // a second frame then stores 18 as its previous offset.
            file.writeLong(frameCount == 0 ? offset : lastFrameOffset);
            // This equals the end of the file after this frame is written, which is where the next
            // frame will start.
            file.writeLong(offset + DataStreamFrame.FRAME_HEAD_SIZE + content.length);
            file.writeInt(content.length);
            file.write(content);
            lastFrameOffset = offset;
            frameCount++;
            // The count is rewritten in place after each frame, so the header matches the frames
            // written so far even without stop.
            file.seek(MAGIC.length());
            file.writeInt(frameCount);
        } catch (IOException e) {
            Log.e("DataSource", "can't write record " + path, e);
        }
    }

    public final synchronized void stop() {
        // Clearing the flag first makes isStarted report false while the file closes.
        started = false;
        close();
    }

    private void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
        }
    }
}
