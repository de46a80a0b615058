package codec;

import android.util.Base64;

/**
 * Base64 text of binary payloads sent to the cloud services.
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
