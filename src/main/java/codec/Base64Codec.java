package codec;

import android.util.Base64;

/**
 * Base64 decoding fed in pieces: decode(in, len, context) adds input, decode with a negative len
 * ends it, and readResults takes the decoded bytes. Characters outside the alphabet, such as line
 * separators, are skipped.
 */
public final class Base64Codec extends BaseCodec {

    /**
     * lineLength and lineSeparator describe the line layout of encoded text (0: one line); the
     * decoder accepts any layout.
     */
    public Base64Codec(int lineLength, byte[] lineSeparator) {
    }

    public final void decode(byte[] in, int len, Context context) {
        if (context.eof) {
            return;
        }
        if (len < 0) {
            context.eof = true;
            context.output = Base64.decode(context.input.toByteArray(), Base64.DEFAULT);
            context.readPos = 0;
            context.available = context.output.length;
            return;
        }
        context.input.write(in, 0, len);
    }

    /**
     * Copies up to len decoded bytes into out and returns how many were copied.
     */
    public final int readResults(byte[] out, int len, Context context) {
        int count = Math.min(len, context.available);
        System.arraycopy(context.output, context.readPos, out, 0, count);
        context.readPos += count;
        context.available -= count;
        return count;
    }
}
