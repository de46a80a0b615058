/*
 * Turns a cloud request packet into a background task that queries a remote diagnostic service and
 * sends the reply back over the same link. handle reads the request type and its fields into a
 * CloudRequestTask and submits it to the executor, so the reply is built later on another thread.
 * The task's doWork picks the endpoint and body by type. run turns the parsed StateResult into an
 * error code, a status key and a payload through writeResponse, then the dispatcher sends the
 * link. The shared message's cloudServiceState records which service name was last called.
 */
package com.draronex.appcore.zoo;

import app.network.FixedHosts;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.CloudUtils;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.common.RetryTask;
import app.network.HttpDownloader;
import pinyin.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class CloudServiceProcessor extends ZooHandler {
    @Override
    public void handle(ByteReader reader) {
        // cloudServiceState must exist before the task is submitted, because doWork writes
        // serviceName into it without a null check.
        ZooMessage.CloudServiceState state = message.cloudServiceState;
        if (state == null)
            message.cloudServiceState = state = new ZooMessage.CloudServiceState();

        CloudRequestTask mainRunnable = new CloudRequestTask();
        // The first uint16 selects which fields follow in the packet. The same value later selects
        // the endpoint in doWork and the reply path in run.
        int requestType = mainRunnable.requestType = reader.readUint16();
        if (requestType == 1) { // SGWM ...
            String vin = reader.readString("UTF-8");
            String codeType = reader.readString("UTF-8");

            mainRunnable.vin = vin;
            mainRunnable.codeType = codeType;

        } else if (requestType == 2) { // refresh data
            String vin = reader.readString("UTF-8");
            String system = reader.readString("UTF-8");

            mainRunnable.vin = vin;
            mainRunnable.system = system;

            // Type 2 carries a count of key/value string pairs, which are assembled into a JSON
            // object literal. Example: pairs (A,1) and (B,2) give {"A":"1","B":"2"} once the
            // trailing comma is cut. A count of zero leaves "{" alone, so nothing is cut and the
            // result is {}.
            int CodeTypeSize = reader.readUint16();
            String codeType = "{";
            for (int i = 0; i < CodeTypeSize; ++i) {
                String key = reader.readString("UTF-8");
                String value = reader.readString("UTF-8");
                codeType += String.format(Locale.ENGLISH, "\"%s\":\"%s\",", key, value);
            }
            if (codeType.length() > 1)
                codeType = codeType.substring(0, codeType.length() - 1);
            codeType += "}";

            mainRunnable.codeType = codeType;
        } else {
            // DTC lookup
            CloudResultData cloudResultData = new CloudResultData();
            // Every type other than 1 or 2 is read with this layout: brand, two uint32 codes and a
            // language. doWork and run act on it only when the type is exactly 3.
            cloudResultData.brand = reader.readString("UTF-8");
            cloudResultData.ecuCode = reader.readUint32();
            cloudResultData.dtcCode = reader.readUint32();
            cloudResultData.lang = reader.readString("UTF-8");

            mainRunnable.payload = cloudResultData;
        }

        // handle returns at once; the reply is sent later from run on the executor's thread.
        executor.submit(mainRunnable);
    }

    /*
    Runs a cloud request and writes the reply.
     */
    public final class CloudRequestTask extends RetryTask implements Runnable {

        /**
         * Set by handle from the packet, and decides which branch doWork and run take.
         */
        public int requestType;
        //
        public String vin;
        public String system;
        /**
         * For type 1 this is a plain string, quoted into the body. For type 2 it is the JSON
         * object built by handle, inserted without quotes.
         */
        public String codeType;

        //
        public CloudResultData payload;

        @Override
        public void onPrepare() {

        }

        @Override
        public boolean shouldRetry(Object o) {
            // A null result covers each failure in doWork (request exception, empty reply, unknown
            // type), so all of these are reported as retryable.
            return o == null;
        }

        @Override
        public Object doWork() {
            StateResult<String> result;

            if (requestType == 1) {
                CloudServiceProcessor.this.message.cloudServiceState.serviceName = "getSGWMDataByVIN";
                String plain = String.format(Locale.ENGLISH,
                        "{ \"VIN\":\"%s\", \"CodeType\":\"%s\" }",
                        vin, codeType
                );
                String resp = null;
                try {
                    // Types 1 and 2 send the JSON encrypted. The CryptoUtils output has its line
                    // breaks removed, is encoded by CloudUtils and is posted as the form field
                    // parameters. A non-empty reply is decrypted before parsing.
                    String parameters = CryptoUtils.encrypt(plain);
                    parameters = CloudUtils.encode(parameters.replace("\n", ""));

                    // FixedHosts supplies the default host. When AppHelper.fileProviderAuthority
                    // equals the one authority tested here, a different fixed host is used
                    // instead.
                    String url = FixedHosts.at("http://203.0.113.10:5137/sgwm/");
                    if ("com.peldatix.ECUFLASH".equals(AppHelper.fileProviderAuthority))
                        url = "http://svc.diag-cloud.example/sgwm/";
                    resp = HttpDownloader.requestString(
                            url, "POST", null, "parameters=" + parameters, 0);
                    if (!TextUtils.isEmpty(resp))
                        resp = CryptoUtils.decrypt(resp);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in encrypt, request or decrypt ends as a null reply, which
                    // becomes a null result below.
                    resp = null;
                }

                // The reply text is parsed with fastjson into StateResult<String>; an empty reply
                // yields null.
                if (TextUtils.isEmpty(resp))
                    result = null;
                else
                    result = JSON.parseObject(resp, new TypeReference<StateResult<String>>() {
                    });

            } else if (requestType == 2) {
                CloudServiceProcessor.this.message.cloudServiceState.serviceName = "getRefreshData";
                String plain = String.format(Locale.ENGLISH,
                        "{ \"VIN\":\"%s\", \"SysTem\":\"%s\",\"CodeType\":%s}",
                        vin, system, codeType
                );
                String resp = null;
                try {
                    String parameters = CryptoUtils.encrypt(plain);
                    parameters = CloudUtils.encode(parameters.replace("\n", ""));

                    String url = FixedHosts.at("http://203.0.113.10:5137/refreshData/get/");
                    if ("com.peldatix.ECUFLASH".equals(AppHelper.fileProviderAuthority))
                        url = "http://svc.diag-cloud.example/refreshData/get/";
                    resp = HttpDownloader.requestString(
                            url, "POST", null, "parameters=" + parameters, 0);
                    if (!TextUtils.isEmpty(resp))
                        resp = CryptoUtils.decrypt(resp);
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = null;
                }

                if (TextUtils.isEmpty(resp))
                    result = null;
                else
                    result = JSON.parseObject(resp, new TypeReference<StateResult<String>>() {
                    });

            } else if (requestType == 3) {
                CloudServiceProcessor.this.message.cloudServiceState.serviceName = "getDtcOnline";
                String brand = payload.brand;
                // Codes are sent as uppercase hex with a 0x prefix, so ecuCode 2016 becomes
                // "0x7E0". The cast to int keeps the low 32 bits, which holds any uint32 read by
                // handle.
                String ecu = "0x" + Integer.toHexString((int) payload.ecuCode).toUpperCase(Locale.ENGLISH);
                String dtcValue = "0x" + Integer.toHexString((int) payload.dtcCode).toUpperCase(Locale.ENGLISH);
                String lang = payload.lang;
                String resp = null;
                try {

                    // The DTC lookup posts plain JSON with no encryption, and its reply is parsed
                    // without decrypting.
                    String url = FixedHosts.at("http://203.0.113.20:8596/malCode/findCode");
                    if ("com.peldatix.ECUFLASH".equals(AppHelper.fileProviderAuthority))
                        url = "http://svc.diag-cloud.example/malCode/findCode";
                    resp = HttpDownloader.requestString(url, "POST", null, String.format(Locale.ENGLISH,
                            "{\"brand\": \"%s\",\"ecu\": \"%s\",\"dtcValue\": \"%s\",\"lang\": \"%s\"}",
                            brand, ecu, dtcValue, lang
                    ), 0);
                } catch (Exception e) {
                    // On an exception resp keeps its null start value, so the result is null.
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(resp))
                    result = null;
                else
                    result = JSON.parseObject(resp, new TypeReference<StateResult<String>>() {
                    });
            } else {
                result = null;
            }
            return result;
        }

        @Override
        public void onError() {

        }

        // Runs the request and replies; a cloud code of 20000 counts as success.
        public void executeAndReply() {
            // The value from RetryTask's execute is cast to the StateResult that doWork builds;
            // null means no usable reply.
            StateResult<String> result = (StateResult<String>) execute();

            String message;
            int errorCode;
            if (result == null) {
                // With no reply, the message is the last recorded exception's text or a fixed
                // fallback. The key is 0xFFFC and the code is 60000, sent as bytes EA 60.
                Throwable e = lastException;
                message = e != null ? e.getMessage() : "request server failed.";

                CloudServiceProcessor.this.link.getHeader().getFixedHeader().setKey(0xFFFC);
                errorCode = 60000;
            } else {
                errorCode = result.code;
                if (errorCode == 20000)
                    errorCode = 0;
                // A zero code sends the data text, and any other code sends the server's msg text.
                // The key is still 0xFFFA in both cases because a reply did arrive.
                message = result.data;
                if (errorCode != 0)
                    message = result.msg;

                CloudServiceProcessor.this.link.getHeader().getFixedHeader().setKey(0xFFFA);
            }

            // The payload is written before sendReply so that the link carries the finished
            // response.
            writeResponse(CloudServiceProcessor.this, errorCode, message);
            ((ZooDispatchHandler) CloudServiceProcessor.this.responder).sendReply(CloudServiceProcessor.this.link);
        }

        @Override
        public void run() {
            if (requestType == 1) {

                executeAndReply();
            } else if (requestType == 2) {

                executeAndReply();
            } else if (requestType == 3) {

                // The DTC path repeats executeAndReply's steps, except that the cloud code is sent
                // unchanged; 20000 is not mapped to 0 here.
                StateResult<String> result = (StateResult<String>) execute();

                String message;
                int errorCode;
                if (result == null) {
                    Throwable e = lastException;
                    message = e != null ? e.getMessage() : "request server failed.";

                    CloudServiceProcessor.this.link.getHeader().getFixedHeader().setKey(0xFFFC);
                    errorCode = 60000;
                } else {
                    errorCode = result.code;
                    message = result.data;
                    if (errorCode != 0)
                        message = result.msg;

                    CloudServiceProcessor.this.link.getHeader().getFixedHeader().setKey(0xFFFA);
                }

                writeResponse(CloudServiceProcessor.this, errorCode, message);
                ((ZooDispatchHandler) CloudServiceProcessor.this.responder).sendReply(CloudServiceProcessor.this.link);
            } else {

                // Any other type clears the payload and sets the 0xFFFC key. No sendReply call is
                // made on this path.
                CloudServiceProcessor.this.link.setPayload(null);

                CloudServiceProcessor.this.link.getHeader().getFixedHeader().setKey(0xFFFC);
            }
        }
    }

    /**
     * Payload layout: two bytes of the error code, high byte first (only the low 16 bits survive),
     * then the message's UTF-8 bytes, a zero byte, the same bytes again and a final zero. Example:
     * code 0 with "ok" gives 00 00 6F 6B 00 6F 6B 00. A null or empty message gives the code
     * followed by two zero bytes.
     */
    public static void writeResponse(CloudServiceProcessor processor, int errorCode, String message) {
        if (TextUtils.isEmpty(message))
            message = "";

        byte[] utf8Bytes = null;
        try {
            utf8Bytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        // The size is 2 code bytes plus two copies of the text, each with its zero terminator: 2 +
        // 2 × (length + 1).
        byte[] result = new byte[2 + 2 * ((utf8Bytes == null ? 0 : utf8Bytes.length) + 1)];
        result[0] = (byte) ((errorCode & 0xFF00) >> 8);
        result[1] = (byte) (errorCode & 0xFF);
        if (utf8Bytes == null) {
            result[2] = 0;
            result[3] = 0;
        } else {
            // UTF-8 bytes
            System.arraycopy(utf8Bytes, 0, result, 2, utf8Bytes.length);
            // UTF-8 ends.
            result[2 + utf8Bytes.length] = 0;
            // UTF-8 bytes again
            System.arraycopy(utf8Bytes, 0, result, 2 + utf8Bytes.length + 1, utf8Bytes.length);
            // Second copy ends.
            result[2 + 2 * utf8Bytes.length + 1] = 0;
        }

        processor.link.setPayload(result);
    }

    /**
     * Holds the fields of a DTC lookup as read by handle. The codes are unsigned 32-bit values
     * held in long.
     */
    public static final class CloudResultData {
        public String brand;
        public long ecuCode;
        public long dtcCode;
        public String lang;
    }
}
