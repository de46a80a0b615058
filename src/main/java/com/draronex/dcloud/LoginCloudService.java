/*
 * Login client bound to a fixed base URL. Its static helper RSA-encrypts the login JSON text with
 * an embedded public key and returns it as Base64; no instance state is used.
 */
package com.draronex.dcloud;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class LoginCloudService extends JsonCloudService {
    public LoginCloudService() {
        super("https://admin-api.example:8888/api/");
    }


    /**
     * The key is decoded from Base64 as an X.509 key spec. The text is turned into bytes with the
     * platform default charset. Output uses Base64.DEFAULT, which inserts line breaks.
     */
    public static String encryptLoginPayload() throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtH3SmFAfHp5pkRApsGIycLHu/UcpGEIIqDGEcVgDP8MiYDIedcRTIkcYvT1Q1wTj+Ef/QLVWupeOvSs1/L8NfwdXtVw/VcAipteeWMg0iOoPdVq1o67MnjnwZ5du8+7QBwi+k0r45Z5pkQA4Z1DwAXadscuRf+ZOqqMD9qXFp2QIDAQAB";
        String loginString =  "{'userName':'<USERNAME>','passWord':'<PASSWORD>'}";


        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey1 = factory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey1);
        byte[] bytes = loginString.getBytes();
        // 分段RSA加密
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = bytes.length;
        int offect = 0;
        int remain;
        while ((remain = len - offect) > 0) {
            // PKCS#1 padding takes 11 bytes, so each chunk holds at most one block minus 11. With
            // 128-byte blocks, for example, a 150-byte input is sent as 117 + 33 bytes, producing
            // two 128-byte cipher blocks, or 256 bytes.
            int size = Math.min(cipher.getOutputSize(0) - 11, remain);
            byte[] curBytes = cipher.doFinal(bytes, offect, size);
            out.write(curBytes);
            offect += size;
        }
        out.close();
        byte[] paramBytes =  out.toByteArray();
        return Base64.encodeToString(paramBytes, Base64.DEFAULT);


    }
}
