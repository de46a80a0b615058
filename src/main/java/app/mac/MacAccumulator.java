/*
 * Collects bytes in a 4096-byte initial buffer and later feeds them to a Mac of the given
 * algorithm, holding back a given number of trailing bytes.
 */
package app.mac;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public final class MacAccumulator {
    public String algorithm;
    public ByteArrayOutputStream buffer;
    public Mac mac;
    public int macLength;

    public MacAccumulator(String algorithm) {
        this.algorithm = algorithm;
        this.buffer = new ByteArrayOutputStream(4096);
        try {
            this.mac = Mac.getInstance(algorithm);
            this.macLength = this.mac.getMacLength();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name makes the constructor fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    // Feeds the buffered bytes, minus the trailing ones, to the MAC in 16-byte chunks, then empties the buffer.
    public final void updateMac(int trailerBytes) {
        byte[] data = this.buffer.toByteArray();
        // E.g. 40 buffered bytes with trailerBytes 4 give length 36, fed as 16, 16 and 4 bytes; if
        // trailerBytes is at least the buffer size, nothing is fed.
        int length = data.length - trailerBytes;
        int pos = 0;
        while (pos < length) {
            int chunk = 16;
            if (pos + 16 > length) {
                chunk = length - pos;
            }
            this.mac.update(data, pos, chunk);
            pos += 16;
        }
        // The held-back trailing bytes are discarded with the rest, not carried into the next
        // call.
        this.buffer.reset();
    }
}
