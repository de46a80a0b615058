/*
 * Reads an Android system property through reflection on android.os.SystemProperties.get, caching
 * the Method after the first lookup.
 */
package com.draronex.diagnostic.common;

import java.lang.reflect.Method;

public final class SystemPropertyReader
{
    public static Method getMethod;
    
    // Reads a system property via reflection; returns "" on any failure.
    public static String getSystemProperty(final String key) {
        String value;
        synchronized (SystemPropertyReader.class) {
            try {
                if (SystemPropertyReader.getMethod == null) {
                    SystemPropertyReader.getMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
                }
                // Passing "" as the default makes an unset property read as "", the same as the
                // failure result; the lookup and the call run under the class lock, so callers
                // take turns.
                value = ((String)SystemPropertyReader.getMethod.invoke(null, key, "")).toString();
            }
            catch (Exception ex) {
                return "";
            }
        }
        return value;
    }
}
