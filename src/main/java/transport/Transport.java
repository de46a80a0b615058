/*
 * Exposes the input and output streams a transport reads from and writes to.
 */
package transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
    InputStream getInputStream();
    OutputStream getOutputStream();
}
