/*
 * Answers named service calls from the link. handle reads a service name, a function name and
 * parameter strings, and produces a response text for the known services. It can save that text to
 * a temp file and reply with the path instead, then sends a reply whose payload is built by
 * writeResponse. GetCert decrypts a stored certificate record, writes its decoded certificate to a
 * P12 file through produceFile, and returns the password and file path wrapped in ResultWrapper.
 * The auto-auth branch is delegated to its service class when the network is available.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.models.LingPaoCertificateResult;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import app.archive.FileUtils;
import appcontext.AppContextHolder;
import diagnosis.paths.DiagnosisPaths;
import pinyin.CryptoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Call service
 */
public final class ServiceCallProcessor extends ZooHandler {
    @Override
    public void handle(ByteReader reader) {
        String service = reader.readString("UTF-8");
        String funcName = reader.readString("UTF-8");
        String paramsData = reader.readString("UTF-8");
        // paramTypes must be read even though its value is not used, because the save-flag byte
        // follows it when counter is 1.
        String paramTypes = reader.readString("UTF-8");
        boolean hasSaveData = false;
        if (counter == 1) {
            hasSaveData = reader.readByte() == 1;
        }

        String respData = "";
        // A missing service or function name is answered with code 0xFFFE and empty text, but the
        // key is still 0xFFFA.
        if (TextUtils.isEmpty(service) || TextUtils.isEmpty(funcName)) {
            writeResponse(0xFFFE, respData);
        } else {
            switch (service) {
                case "TDS810DService":
                    switch (funcName) {
                        case "GetCert":
                            //前置机调用：获取证书: password,cert
                            respData = JSON.toJSONString(getCert());
                            break;
                        // Any other function of this service is answered with an empty
                        // ResultWrapper, serialized by fastjson.
                        default:
                            respData = JSON.toJSONString(new ResultWrapper());
                            break;
                    }
                    break;
                case "FCAAutoAuth":
                    // Without network the reply is a result with code 20001 and a fixed text. An
                    // unknown service leaves respData empty, so its reply is code 0 with no text.
                    if (DiagnosticAppManager.instance.clientConfig.state.networkAvailable)
                        respData = FCAAutoAuthSvc.processAutoAuth(funcName, paramsData);
                    else
                        respData = new FCABaseResult(20001, "Network unavailable.").toString();
                    break;
            }

            //保存到文件，返回文件路径
            if (hasSaveData) {
                // The response is written to temps/.CallServiceTemp under the app's files
                // directory, replacing any earlier content. The path replaces the text only if the
                // write succeeds; otherwise the text itself is sent.
                String dirPath = AppContextHolder.getContext().getFilesDir().getPath();
                if (!dirPath.endsWith(File.separator))
                    dirPath += File.separator;
                String savePath = dirPath + "temps" + File.separator + ".CallServiceTemp";
                if (FileUtils.writeString(savePath, respData, false, "UTF-8"))
                    respData = savePath;
            }

            writeResponse(0, respData);
        }

        link.getHeader().getFixedHeader().setKey(0xFFFA);
        ((ZooDispatchHandler) responder).sendReply(link);
    }

    /**
     * Uses the same payload layout as the other processors: a 16-bit code with the high byte
     * first, then the UTF-8 text, a zero, the text again and a zero. Code 0xFFFE gives leading
     * bytes FF FE.
     */
    public void writeResponse(int errorCode, String message) {
        if (TextUtils.isEmpty(message))
            message = "";

        byte[] utf8Bytes = null;
        try {
            utf8Bytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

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

        link.setPayload(result);
    }

    //"{"password":"","cert":""}"   //返回证书结构 密码 证书地址
    //获取OEM认证证书信息
    private ResultWrapper getCert() {
        // The record is read from .Cert/TDS810Cert under the root directory and decrypted. An
        // empty result, a failed parse, an invalid certificate, a failed write or any exception
        // all end in an empty ResultWrapper.
        String certDir = DiagnosisPaths.getDraronexRootDir(AppContextHolder.getContext()) + "/.Cert";
        String certFile = certDir + "/TDS810Cert";
        String info = CryptoUtils.decrypt(FileUtils.readFileToString(new File(certFile), "UTF-8"));
        if (!TextUtils.isEmpty(info)) {
            LingPaoCertificateResult certificateResult = JSON.parseObject(info, LingPaoCertificateResult.class);
            if (certificateResult != null && certificateResult.isCertificateValid()) {
                boolean isOk = false;
                try {
                    //BASE64解码证书
                    byte[] outArr = Base64.decode(certificateResult.cert, Base64.NO_WRAP);
                    // The decoded bytes are written next to the record as TDS810Cert.P12. That
                    // path, not the bytes, is returned under the key cert together with the
                    // password.
                    String certP12File = certDir + "/TDS810Cert.P12";
                    //保存证书
                    isOk = produceFile(certP12File, outArr);
                    if (isOk) {
                        Map<String, String> dataMap = new HashMap<>();
                        dataMap.put("password", certificateResult.pass);
                        dataMap.put("cert", certP12File);
                        // fastjson writes this as field a holding the map, for example
                        // {"a":{"password":"...","cert":"..."}}.
                        return new ResultWrapper<>(dataMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new ResultWrapper<>();
    }

    private boolean produceFile(String outputPath, byte[] writeBytes) {
        // Refuses an empty path or null data, and creates the file first when the path does not
        // yet exist.
        if (TextUtils.isEmpty(outputPath) || writeBytes == null)
            return false;
        if (!FileUtils.isPathExists(outputPath) && !FileUtils.createFile(new File(outputPath)))
            return false;

        FileOutputStream out = null;
        try {
            // append is false, so an existing file is overwritten. The stream is closed in finally
            // whether or not the write succeeds.
            out = new FileOutputStream(outputPath, false);
            out.write(writeBytes);
            out.flush();
            return true;
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * A generic holder whose only field is serialized under the JSON name a. The no-argument form
     * leaves that field unset.
     */
    public static final class ResultWrapper<T> {
        @JSONField(name = "a")
        public T value;

        public ResultWrapper() {
        }

        /**
         * Accepts any object and casts it to T without a check.
         */
        public ResultWrapper(Object value) {
            this.value = (T) value;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the same fastjson text that is used for respData.
            return JSON.toJSONString(this);
        }
    }
}
