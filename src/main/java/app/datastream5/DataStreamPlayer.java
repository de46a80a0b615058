/*
 * Plays back a recorded data stream file frame by frame and reports each step to a web view as
 * DATA_STREAM_PLAYER_STATE events. onStartChecked checks the header, reads the frame count and the
 * first frame, and reports START; dispatchFrame parses a frame's decoded JSON into a CDSMessage
 * and reports FRAME. Timed playback alternates between frameHandler, which reads the next frame
 * through advanceFrame and posts to getHandler() after 200 ms, and processMessage, which
 * dispatches the frame, paces by recorded timestamps and reschedules frameHandler. seek and
 * showNextFrame move through the file directly, seeking holds back the timed loop, and
 * onStopChecked closes the file and reports STOP.
 */
package app.datastream5;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.JavascriptEventBridge;
import com.orhanobut.logger.Logger;
import com.draronex.appcore.datastreamplay.DataStreamFrame;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.WorkerMachine;

import app.archive.BlobCodec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DataStreamPlayer extends WorkerMachine {
    
    public File recordFile;
    public DataStreamPlayerNotification notification;
    public DataStreamListener listener;
    public DataStreamFrame currentFrame;
    public boolean notifyOnStop = true;
    
    /**
     * currentFrameIndex counts the frames read so far, so it is 1 while the first frame is current
     * and equals frameCount at the last.
     */
    public volatile int currentFrameIndex;
    public volatile int frameCount;
    /**
     * frameTimestamp is the recorded time of the last dispatched frame, and playStartTime is the
     * wall-clock moment it was dispatched; processMessage compares both to pace the next frame.
     */
    public long frameTimestamp;
    public long playStartTime;
    /**
     * Opened by checkFileHeader and left positioned just after the current frame, because
     * readFrame reads from wherever the pointer is.
     */
    public RandomAccessFile accessFile;
    
    /**
     * While seeking is set, processMessage stops rescheduling. ready stays true from construction
     * until onStartChecked finishes, and the start and step methods poll while it is set.
     */
    public AtomicBoolean seeking;
    public AtomicBoolean ready;
    /**
     * Set when onStartChecked reports an error, so callers waiting on ready give up.
     */
    private volatile boolean startFailed;
    
    public DataStreamPlayer(String recordFilePath, DataStreamListener listener) {
        this.recordFile = new File(recordFilePath);
        this.notification = new DataStreamPlayerNotification();
        this.listener = listener;
        this.seeking = new AtomicBoolean(false);
        this.ready = new AtomicBoolean(true);
    }
    
    public final synchronized boolean seek(int index) {
        if (!isStarted()) return false;
        // Accepted indexes run from 0 to frameCount. interruptSeek is true when this call is the
        // one that sets seeking, and only then does the call clear seeking and resume timed
        // playback afterwards.
        if (index < 0 || index > frameCount) return false;
        try {
            boolean interruptSeek = !seeking.get();
            seeking.set(true);
            // Asking for the current index reads the following frame instead. That frame is
            // dispatched after a delay through the handler when this call owns the seek, and shown
            // at once otherwise.
            if (currentFrameIndex == index) {
                seeking.set(!interruptSeek);
                advanceFrame(interruptSeek);
                return true;
            }
            // Going back walks the prev offsets mulCount - 1 times, reading only each frame's
            // header fields, and then reads the target in full. From frame 5 to frame 2, prevFPos
            // starts at frame 4, the loop hops to 3 and then to 2, and readFrame loads frame 2.
            if (currentFrameIndex > index) {
                int mulCount = currentFrameIndex - index;
                long prevFPos = currentFrame.getPrevFrameOffset();
                for (int i = mulCount; i > 1; i--) {
                    accessFile.seek(prevFPos);
                    // ms
                    accessFile.readLong();
                    // prev
                    prevFPos = accessFile.readLong();
                }
                accessFile.seek(prevFPos);
                readFrame();
                // 调整帧号
                currentFrameIndex = index;
                dispatchFrame(BlobCodec.decode(currentFrame.getContent()));
                if (interruptSeek) {
                    seeking.set(false);
                    advanceFrame(true);
                }
                return true;
            }
            // Going forward walks the next offsets the same way, skipping each header's timestamp
            // and prev fields. From 2 to 5 the walk starts at frame 3, and two hops reach frame 5.
            if (currentFrameIndex < index) {
                int mulCount = index - currentFrameIndex;
                long seekPos = currentFrame.getNextFrameOffset();
                for (int i = mulCount; i > 1; i--) {
                    accessFile.seek(seekPos);
                    // ms
                    accessFile.readLong();
                    // prev
                    accessFile.readLong();
                    // next
                    seekPos = accessFile.readLong();
                }
                accessFile.seek(seekPos);
                readFrame();
                // 调整帧号
                currentFrameIndex = index;
                dispatchFrame(BlobCodec.decode(currentFrame.getContent()));
                if (interruptSeek) {
                    seeking.set(false);
                    advanceFrame(true);
                }
                
            }
            return true;
        } catch (Exception e) {
            stop();
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public final void onStartChecked() throws Exception {
        super.onStartChecked();
        // Holding the monitor keeps seek, processMessage and onStopChecked from running while the
        // start is half done.
        synchronized (this) {
            // Cleared here so a start can proceed after an earlier failure. notifyError sets it on
            // each failure path below, which ends the polling in startPlayback and showNextFrame.
            startFailed = false;
            try {
                if (!recordFile.exists()) {
                    notifyError(errorNotification(40001, "record file not found."));
                    return;
                }
                if (!checkFileHeader()) {
                    notifyError(errorNotification(40002, "record file format invalid."));
                    return;
                }
                // The frame count is the int right after the 14-byte magic that checkFileHeader
                // consumed.
                frameCount = accessFile.readInt();
                currentFrameIndex = 0;
                frameTimestamp = 0;
                seeking.set(false);
                // 读取首帧
                readFrame();
                // 修正帧
                currentFrameIndex = currentFrameIndex + 1;
                // The first frame's timestamp becomes the pacing reference, and the START
                // notification carries that frame's data with index 1.
                frameTimestamp = currentFrame.getTimestamp();
                playStartTime = System.currentTimeMillis();
                notification.setState("START");
                notification.setFrameData(JSON.parseObject(BlobCodec.decode(currentFrame.getContent()), CDSMessage.class));
                notification.setFrameCount(frameCount);
                notification.setErrorText("");
                notification.setErrorCode(0);
                notification.setCurrentFrameIndex(currentFrameIndex);
                dispatchState(notification);
                // Releases the polling in startPlayback and showNextFrame; this line is reached
                // only when every step above succeeded.
                ready.set(false);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures after the header check, such as a truncated first frame, report code
                // 40003.
                notifyError(errorNotification(40003, "record file not found."));
            }
        }
    }
    
    @Override
    public final void onStopChecked() {
        super.onStopChecked();
        synchronized (this) {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                accessFile = null;
            }
            // The STOP notification carries the last index and the frame count; it is sent only
            // when notifyOnStop is set.
            notification.setCurrentFrameIndex(currentFrameIndex);
            notification.setErrorCode(0);
            notification.setErrorText("");
            notification.setFrameCount(frameCount);
            notification.setFrameData(null);
            notification.setState("STOP");
            if (notifyOnStop) {
                dispatchState(notification);
            }
            // After this the notification and the frame are gone, and processMessage returns early
            // on the null currentFrame. The content is cleared first to drop the byte array.
            notification = null;
            if (currentFrame != null) currentFrame.setContent(null);
            currentFrame = null;
        }
    }
    
    @Override
    public final void processMessage(Message message) {
        if (!isStarted()) return;
        try {
            synchronized (this) {
                // currentFrame is null after a stop, or after a start that failed before the first
                // frame was read.
                if (currentFrame == null) return;
                String frameContent = BlobCodec.decode(currentFrame.getContent());
                // The delay is the recorded gap since the last dispatched frame minus the time
                // already spent since then, capped at 200 ms. With timestamps 4700 and 5000 and
                // 100 ms elapsed, the sleep is 200 ms; a frameTimestamp of 0 skips the wait.
                long offset = currentFrame.getTimestamp() - frameTimestamp;
                offset = offset - (System.currentTimeMillis() - playStartTime);
                // 延迟
                if (frameTimestamp != 0 && offset > 0) {
                    try {
                        Thread.sleep(offset > 200 ? 200 : offset);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dispatchFrame(frameContent);
                // GC
                System.gc();
                // Checked again so that a player stopped in the meantime schedules nothing more.
                if (!isStarted()) return;
                // After the last frame the player stops. Otherwise frameHandler reads the next frame
                // in 200 ms, unless a seek is under way.
                if (currentFrameIndex < frameCount) {
                    if (seeking.get()) return;
                    Message nextMsg = frameHandler.obtainMessage(0);
                    frameHandler.sendMessageDelayed(nextMsg, 200);
                } else {
                    stop();
                }
            }
        } catch (Exception e) {
            // Any failure in decoding, parsing or scheduling ends playback.
            stop();
            e.printStackTrace();
        }
    }

    /**
     * Opens the record file (the first frame is dispatched on start) and plays the rest.
     */
    public final void play() {
        if (startAndReport()) {
            startPlayback();
        }
    }

    public final boolean isOpened() {
        return isStarted();
    }

    /**
     * Started and not held by a seek or a pause.
     */
    public final boolean isPlaying() {
        return isStarted() && !seeking.get();
    }

    public final void stopPlayback() {
        stop();
    }

    public final void startPlayback() {
        // Polls every 15 ms by recursion until onStartChecked clears ready, and gives up if the
        // start failed or the player is not started.
        if (!isStarted() || startFailed) return;
        if (ready.get()) {
            CommonUtils.sleepQuietly(15);
            startPlayback();
            return;
        }
        // Clears any leftover seek hold so that processMessage keeps rescheduling, then lets
        // frameHandler read the next frame after 200 ms.
        seeking.set(false);
        Message msg = frameHandler.obtainMessage(0);
        frameHandler.sendMessageDelayed(msg, 200);
    }
    
    /**
     * Builds a separate STOP notification with zero counts; the shared notification stays
     * untouched until notifyError installs this one.
     */
    public final DataStreamPlayerNotification errorNotification(int errorCode, String errorText) {
        DataStreamPlayerNotification errorNotification = new DataStreamPlayerNotification();
        errorNotification.setCurrentFrameIndex(0);
        errorNotification.setErrorCode(errorCode);
        errorNotification.setErrorText(errorText);
        errorNotification.setFrameCount(0);
        errorNotification.setFrameData(null);
        errorNotification.setState("STOP");
        return errorNotification;
    }

    /**
     * Opens accessFile for reading and checks that the first 14 bytes, read as ASCII, match the
     * expected magic; the pointer is left just after them.
     */
    public final boolean checkFileHeader() throws IOException {
        accessFile = new RandomAccessFile(recordFile, "r");
        byte[] magic = new byte[14];
        // read magic
        accessFile.read(magic);
        // convert
        String magicString = new String(magic, "ASCII");
        // check magic string
        if (!magicString.equals("LXH-DATASTREAM")) {
            return false;
        }
        return true;
    }
    
    public final void showNextFrame() {
        // Like startPlayback, waits for the start to finish, then reads and dispatches the next
        // frame at once without scheduling more.
        if (!isStarted() || startFailed) return;
        if (ready.get()) {
            CommonUtils.sleepQuietly(15);
            showNextFrame();
            return;
        }
        advanceFrame(false);
    }

    /**
     * Replaces the shared notification with the error one, which later dispatches then reuse, and
     * sets startFailed before reporting.
     */
    public final void notifyError(DataStreamPlayerNotification errorNotification) {
        this.notification = errorNotification;
        startFailed = true;
        dispatchState(this.notification);
    }

    /**
     * Moves the pacing reference to the current frame and reuses the shared notification object
     * for each FRAME event; callers pass the content already decoded.
     */
    public final void dispatchFrame(String json) {
        synchronized (this) {
            frameTimestamp = currentFrame.getTimestamp();
            playStartTime = System.currentTimeMillis();
            notification.setState("FRAME");
            notification.setFrameData(JSON.parseObject(json, CDSMessage.class));
            notification.setFrameCount(frameCount);
            notification.setErrorText("");
            notification.setErrorCode(0);
            notification.setCurrentFrameIndex(currentFrameIndex);
            dispatchState(notification);
        }
    }
    
    /**
     * Reads one frame at the current pointer: an 8-byte timestamp, 8-byte prev and next offsets, a
     * 4-byte length, and that many content bytes. A negative length, or one larger than the bytes
     * left in the file, throws IOException before any allocation. A single DataStreamFrame is
     * reused for every read.
     */
    public final void readFrame() throws IOException {
        long timestamp = accessFile.readLong();
        long prevFPos = accessFile.readLong();
        long nextFPos = accessFile.readLong();
        int contentLength = accessFile.readInt();
        if (contentLength < 0 || contentLength > accessFile.length() - accessFile.getFilePointer()) {
            throw new IOException("invalid frame length: " + contentLength);
        }
        byte[] content = new byte[contentLength];
        accessFile.read(content);
        if (currentFrame == null) {
            currentFrame = new DataStreamFrame();
        }
        currentFrame.setTimestamp(timestamp);
        currentFrame.setPrevFrameOffset(prevFPos);
        currentFrame.setNextFrameOffset(nextFPos);
        currentFrame.setContent(content);
    }
    
    public final synchronized boolean advanceFrame(boolean dispatchLater) {
        if (!isStarted()) return false;
        // At or past frameCount nothing is read. Only the timed path stops the player there; a
        // manual step just returns false.
        if (currentFrameIndex >= frameCount) {
            // Timed playback past the last frame ends the player, as processMessage does.
            if (dispatchLater) stop();
            return false;
        }
        try {
            readFrame();
            // 修正结束帧
            currentFrameIndex += 1;

            // The timed path leaves dispatching to a message on getHandler() 200 ms later; the
            // manual path dispatches now.
            if (dispatchLater) {
                Message message = getHandler().obtainMessage(0);
                getHandler().sendMessageDelayed(message, 200);
            } else {
                dispatchFrame(BlobCodec.decode(currentFrame.getContent()));
            }
            
            return true;
        } catch (Exception e) {
            stop();
            e.printStackTrace();
            return false;
        }
    }
    
    public final void dispatchState(DataStreamPlayerNotification notification) {
        if (listener == null) return;
        DataStreamListener dsListener = listener;
        // The listener must also be a JavascriptEventBridge, or this cast throws
        // ClassCastException.
        JavascriptEventBridge bridge = (JavascriptEventBridge) dsListener;
        JavascriptEvent.DataStreamPlayerState playerState = new JavascriptEvent.DataStreamPlayerState();
        // Only START, STOP and FRAME set optCode; any other state leaves it at its default.
        switch (notification.getState()) {
            case "START": {
                playerState.optCode = "START";
                break;
            }
            case "STOP": {
                playerState.optCode = "STOP";
                break;
            }
            case "FRAME": {
                playerState.optCode = "FRAME";
                break;
            }
        }
        playerState.state = true;
        playerState.notification = notification;
        JavascriptEvent<JavascriptEvent.DataStreamPlayerState> jse = new JavascriptEvent<>();
        jse.setFrom("DataStreamPlayer");
        jse.setData(playerState);
        jse.setCode("DATA_STREAM_PLAYER_STATE");
        Logger.d("C/T: " + playerState.notification.getCurrentFrameIndex() + "/" + playerState.notification.getFrameCount() + ", ErrorCode: " + playerState.notification.getErrorCode() + ", OptCode: " + playerState.optCode);
        bridge.sendEventToWebView(jse.toString());
    }
    
    /**
     * Created without a Looper, so its messages run on the looper of the thread that builds the
     * player. A message with what 0 reads the next frame and defers the dispatch to getHandler().
     */
    public Handler frameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                advanceFrame(true);
            } else {
                super.handleMessage(msg);
            }
        }
    };
    

}
