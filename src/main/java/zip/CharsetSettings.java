/*
 * Immutable bundle of a charset, a buffer size and a UTF-8 flag, fixed at construction.
 */
package zip;

import java.nio.charset.Charset;

public final class CharsetSettings {
    public final Charset charset;
    public final int bufferSize;
    public final boolean useUtf8;

    public CharsetSettings(Charset charset, int bufferSize, boolean useUtf8) {
        this.charset = charset;
        this.bufferSize = bufferSize;
        this.useUtf8 = useUtf8;
    }
}
