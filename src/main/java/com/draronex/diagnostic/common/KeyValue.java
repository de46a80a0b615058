/*
 * A serializable pair of two public strings, which putObject can store.
 */
package com.draronex.diagnostic.common;

import java.io.Serializable;

public final class KeyValue implements Serializable {
    public String Key;
    public String Value;
}
