package codec;

import java.io.ByteArrayOutputStream;

/**
 * Base of the streaming codecs: input is fed in pieces, then read back from the context.
 */
public class BaseCodec {
    /** Line separator of chunked output: CR LF. */
    public static final byte[] CHUNK_SEPARATOR = {'\r', '\n'};

    /**
     * The state of one decoding: the input so far and, once the input has ended, the decoded
     * bytes; available is how many of them are still unread.
     */
    public static final class Context {
        public int available;
        public boolean eof;
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        byte[] output = new byte[0];
        int readPos;
    }
}
