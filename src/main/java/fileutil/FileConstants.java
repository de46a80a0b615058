/*
 * Shared path separator and charset constants; the default charset is fixed to UTF-8 instead of
 * following the platform.
 */
package fileutil;

import java.io.File;
import java.nio.charset.Charset;

public final class FileConstants {

    public static final String SEPARATOR = File.separator;
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final Charset DEFAULT_CHARSET = UTF8_CHARSET;
}
