/*
 * Base for processors that each handle one kind of request packet within a DiagnosisSession. start
 * and stop switch a processor on and off. While it is active, dispatchRequest and
 * dispatchDummyRequest hand packets to onRequest or onDummyRequest, and process hands user input
 * to handleInput; these calls are serialized on one lock, except input of mode 14 and null input.
 * sendMessage pushes a body and code to the session listener, and sendResponse writes a packet
 * back through the session's buffer. The static helpers build zero-terminated string payloads for
 * those replies.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseProcessor {

    /**
     * Shared by the dispatch methods and process, so that onRequest and handleInput never run at
     * once for the locked paths.
     */
    public Object lock;
    public DiagnosisSession context;
    // The other names the processors and the runner use for context.
    public final DiagnosisSession session, diagnosisContext;
    /**
     * Read without the lock in process and under it in the dispatch methods; changed only by start
     * and stop.
     */
    public AtomicBoolean active=new AtomicBoolean(false);
    /**
     * In the subclasses shown, this equals the message code each one sends to the listener; for
     * example, InputProcessor passes 6 and sends code 6.
     */
    public int code;
    public BaseProcessor(DiagnosisSession context, int code) {
        this.context = context;
        this.session = this.diagnosisContext = context;
        this.lock = new Object();
        this.code = code;
    }
    /**
     * Writes into the session's single shared message object before notifying, so each call
     * overwrites the body and code of the previous one.
     */
    public final void sendMessage(String body,  int code){
        context.message.setBody(body);
        context.message.setCode(code);
        context.notifyListener();
    }

    /**
     * Serializes the packet into the session buffer and copies its readable bytes as the request
     * content. No message time is set here, whereas the handleInput methods of InputProcessor and
     * PtMenuTSLProcessor call setMessageTime before sending.
     */
    public final void sendResponse(Packet request){
        request.writeTo(context.buffer);
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
    }

    /**
     * Runs onStart only on a change from inactive to active; stop likewise runs onStop only
     * once.
     */
    public final void start(int code) {
        if (!active.compareAndSet(false, true)) return;
        onStart(code);
    }

    public final void stop(int code) {
        if (!active.compareAndSet(true, false)) return;
        onStop(code);
    }

    public abstract void onStart(int code);

    public abstract void onStop(int code);

    public abstract void onRequest(DAVMServiceClient davm,
                            Packet packet, DAVMNotification dummy);

    public abstract void onDummyRequest(DavmServiceClient davm,
                                 Packet packet, DummyDAVMNotification dummy);

    public abstract boolean handleInput(UserInput input);

    /**
     * Returns handleInput's result, or false without calling it while the processor is inactive.
     */
    public final boolean process(UserInput input) {
        if (!active.get()) {
            Log.d("Processor", new StringBuilder("ignored user input:")
                    .append(input == null ? "null" : String.valueOf(input.key)).toString());
            return false;
        }
        // The log shows an empty string in place of the first value when values are null or empty.
        if(input != null)
            Log.i("Processor", new StringBuilder("user input key:").append(input.key)
                    .append(",value:").append(input.values == null || input.values.length <=0 ? "": input.values[0])
                    .append(",").append(this.getClass().getSimpleName()).toString());
        // mode 14 is handled without taking the lock
        if (input == null || input.mode == 14) {
            return handleInput(input);
        }
        // The subclasses store the request packet in onRequest and reply on it in handleInput; the
        // lock keeps a reply from being built while a new request is being stored.
        synchronized (this.lock) {
            return handleInput(input);
        }
    }

    public final boolean isActive() {
        return active.get();
    }

    public final DiagnosisSession getContext() {
        return context;
    }

    /**
     * Checks active only after taking the lock, so a packet that arrives while the processor is
     * inactive is dropped without any reply.
     */
    public final void dispatchRequest(DAVMServiceClient davm,
                               Packet packet, DAVMNotification dummy) {
        synchronized (this.lock) {
            if (!active.get()) return;
            onRequest(davm, packet, dummy);
        }
    }

    public final void dispatchDummyRequest(DavmServiceClient davm,
                                    Packet packet, DummyDAVMNotification dummy) {
        synchronized (this.lock) {
            if (!active.get()) return;
            onDummyRequest(davm, packet, dummy);
        }
    }

    /**
     * True only for instances of ReportDiagnosisHandler or its subclasses.
     */
    public boolean isReportHandler() {
        return this instanceof ReportDiagnosisHandler;
    }

    /**
     * No-op by default; subclasses override it when they need to react.
     */
    public void onPackageStopped(DiagnosticPackageInfo info) {
    }

    /**
     * True while the processor takes input of any mode; see ProcessorDispatcher.handleInput.
     */
    public boolean isV0Type() {
        return false;
    }

    public void setPackageInfo(DiagnosticPackageInfo info) {
    }

    /**
     * One user action: key is the action code, values are its string arguments, and mode stays -1
     * unless a caller sets it.
     */
    public static final class UserInput {
        public int key, mode;
        public String[] values;

        public UserInput(int key, String[] values) {
            this.key = key;
            this.values = values;
            this.mode = -1;
        }
        public final int getKey(){return key;}
        // -1987 marks a consumed key
        public final boolean hasKey() {
            return key != -1987;
        }
        /**
         * Returns the current key and marks it consumed, so hasKey turns false and a second call
         * returns -1987.
         */
        public final int consumeKey() {
            int usedKey = key;
            key = -1987;
            return usedKey;
        }
        /**
         * Entries that fail to parse are skipped: {"3","x","7"} gives {3,7}. Null or empty values
         * give null, and values with no valid entry give an empty array.
         */
        public final int[] getIntValuesSafe() {
            if(values == null || values.length == 0) return null;
            ArrayList<Integer> parsed = new ArrayList<>();
            for(int i = 0; i < values.length; i++) {
                try {
                    parsed.add(Integer.parseInt(values[i]));
                } catch(Exception e) {
                    continue;
                }
            }
            int[] intValues = new int[parsed.size()];
            for(int i = 0; i < intValues.length; i++) {
                intValues[i] = parsed.get(i);
            }
            return intValues;
        }
        /**
         * Unlike getIntValuesSafe, any non-integer entry such as "x" throws NumberFormatException.
         */
        public final int[] getIntValues(){
            if (values==null || values.length==0)
            {
                return null;
            }
            int[] arrInt=new int[values.length];
            for (int i=0;i<values.length;i++)
            {
                arrInt[i]= Integer.valueOf(values[i]);
            }
            return arrInt;
        }
    }

    /**
     * Encodes with the charset chosen for the language and appends one 0 byte, so a 2-byte
     * encoding comes back as 3 bytes. Returns null for null or empty text and for any exception.
     */
    public static byte[] encodeString(String text, String language) {
        if(TextUtils.isEmpty(text)) return null;
        byte[] data = null;
        try {
            data = text.getBytes(CommonUtils.charsetForLocale(
                language));
            byte[] terminated = new byte[data.length + 1];
            terminated[terminated.length - 1] = 0;
            System.arraycopy(data, 0, terminated, 0, data.length);
            return terminated;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zero-terminates each string and concatenates the results; for example, "ab" and "c" in a
     * single-byte charset give 5 bytes: a, b, 0, c, 0. An empty language uses the platform default
     * charset. Any exception, including one caused by a null element, makes the whole result null.
     */
    public static byte[] encodeStrings(String[] strings,
                                String language) {
        if(strings == null || strings.length == 0) return null;
        try {
            final ArrayList<byte[]> values
                = new ArrayList<>();
            int resultLength = 0;
            for(int i = 0; i < strings.length; i++) {
                byte[] encoded;
                if (TextUtils.isEmpty(language)) {
                    encoded = strings[i].getBytes();
                } else {
                    encoded = strings[i].getBytes(
                            CommonUtils.charsetForLocale(
                                    language));
                }
                byte[] bytes = new byte[encoded.length + 1];
                bytes[bytes.length - 1] = 0;
                System.arraycopy(encoded, 0, bytes,
                    0, encoded.length);
                values.add(bytes);
                resultLength += bytes.length;
            }
            if(values.size() > 0) {
                byte[] result = new byte[resultLength];
                int copyPosition = 0;
                for(int i = 0; i < values.size(); i++) {
                    System.arraycopy(values.get(i),
                        0, result, copyPosition, values.get(i).length);
                    copyPosition += values.get(i).length;
                }
                return result;
            }
            values.clear();
            return null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
