/*
 * Lists the three loader result codes ERROR_NONE, ERROR_NO_BIN and ERROR_NO_CONFIG, with no data
 * or behavior attached.
 */
package app.loader;

public enum ErrorCode {
    ERROR_NONE,
    ERROR_NO_BIN,
    ERROR_NO_CONFIG
}
