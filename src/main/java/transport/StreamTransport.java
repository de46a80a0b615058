/*
 * Base for transports that read from an InputStream into a Netty ByteBuf, adding the read logic on
 * top of ToggleRunner's running state.
 */
package transport;

import com.draronex.diagnostic.common.ToggleRunner;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamTransport extends ToggleRunner implements Transport {

    public StreamTransport() {
        super(1);
    }

    public int readAvailable(ByteBuf buffer) throws IOException {
        InputStream stream = this.getInputStream();
        if (stream == null) return 0;
        try {
            int bytes;
            // check the type of HttpTransport
            final boolean httpMode = this instanceof HttpTransport;
            final boolean boundedLength = stream instanceof HttpTransport.LengthLimitedInputStream;
            bytes = stream.available();
            // When nothing is reported available, a length-limited HTTP body is finished (-1),
            // other HTTP bodies try to fill the buffer's free space, and other transports report 0
            // bytes for now.
            if (bytes == 0) {
                if (boundedLength) return -1;
                if (httpMode)
                    bytes = buffer.writableBytes();
                else return 0;
            }

            bytes = buffer.writeBytes(stream, bytes);
            // For an unbounded HTTP body, a read of 0 or -1 marks the end.
            if (httpMode && !boundedLength && bytes <= 0)
                return -1;

            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final int readSafely(ByteBuf buffer) {
        // A transport that is not running reads 0; an IOException stops the transport, and any
        // exception yields -1.
        if (!isRunning()) return 0;
        try {
            return readAvailable(buffer);
        } catch (IOException e) {
            this.stopSafely();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
