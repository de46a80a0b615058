package pinyin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import appcontext.AppContextHolder;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helpers: AES for the app's encrypted files and cloud parameters, RSA with the cloud's
 * public key, hex and random keys.
 *
 * encrypt(String)/decrypt(String) use AES/CBC/PKCS5Padding with a random IV written in front of
 * the ciphertext, all Base64 (NO_WRAP). They encrypt the app's files and the parameters that some
 * cloud services read (VIN database, QC ECU list, expert login, ZOO), so their key is one that the
 * app shares with the cloud: the setting (system property) cloud.shared.key, hex. Where it is unset,
 * as here on a device, the key is made at random on first use and kept in this app's private
 * preferences: text encrypted then decrypts only on the same install, and no server can read it.
 *
 * The cloud's RSA public key is the cloud's own data, not in the app: {@link #cloudPublicKey}
 * holds it (Base64 X.509) once provided, else the setting cloud.public.key; without either,
 * requests that need it fail.
 */
public final class CryptoUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PREFS = "CryptoUtils";
    private static final String PREF_KEY = "StorageKey";
    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The cloud's RSA public key, Base64 of its X.509 encoding; null until provided. */
    public static volatile String cloudPublicKey;

    private static byte[] storageKey;

    private CryptoUtils() {
    }

    /** Encrypts UTF-8 text with the app's storage key; null stays null, a failure gives "". */
    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = randomBytes(16);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getStorageKey(), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Decrypts what encrypt(String) made; null stays null, anything else undecryptable gives "". */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted.trim(), Base64.NO_WRAP);
            if (data.length <= 16) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getStorageKey(), "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * AES/CBC/PKCS5Padding of content with a hex key and hex IV (as made by bytesToHex and
     * generateIv), Base64 (NO_WRAP); null when it fails.
     */
    public static String encrypt(byte[] content, String keyHex, String ivHex) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(keyHex), "AES"), new IvParameterSpec(hexToBytes(ivHex)));
            return Base64.encodeToString(cipher.doFinal(content), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A random 16-byte IV as 32 hex digits. */
    public static String generateIv() {
        return bytesToHex(randomBytes(16));
    }

    /** A random 16-character key, used as the UTF-8 bytes of an AES-128 key. */
    public static String generateKey() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The key bytes encrypted with the cloud's public key (RSA/ECB/PKCS1Padding), Base64
     * (NO_WRAP), so that only the cloud can read them; "" when there is no public key.
     */
    public static String encodeSeed(byte[] keyBytes) {
        try {
            String key = getPublicKey();
            if (key == null || key.isEmpty()) {
                return "";
            }
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(keyBytes), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getPublicKey() {
        return cloudPublicKey != null ? cloudPublicKey : System.getProperty("cloud.public.key");
    }

    /** Two hex digits per byte, either case; an odd last digit is ignored. */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /** Lower-case hex, two digits per byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static synchronized byte[] getStorageKey() {
        String shared = System.getProperty("cloud.shared.key");
        if (shared != null) {
            return hexToBytes(shared);
        }
        if (storageKey == null) {
            SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String hex = prefs.getString(PREF_KEY, null);
            if (hex == null || hex.length() != 32) {
                hex = bytesToHex(randomBytes(16));
                prefs.edit().putString(PREF_KEY, hex).commit();
            }
            storageKey = hexToBytes(hex);
        }
        return storageKey;
    }
}
