/*
 * Defines a single integer constant whose value is zero.
 */
package com.draronex.diagnostic.common;

import java.util.HashMap;

public final class Constants {
    public static final int DEFAULT_INT;

    static {
        DEFAULT_INT = 0;
        new HashMap();
    }

}
