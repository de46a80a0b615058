/*
 * Checked exception that pairs a message with an integer code; built from a message alone, getCode
 * returns 0.
 */
package app.network;

public final class CodedException extends Exception {
    public CodedException(String message) {
        super(message);
    }

    public final int getCode() {
        return code;
    }

    /** The error code */
    private int code;

    public CodedException(
        int code,
        String message
    ) {
        super(message);
        this.code = code;
    }
}
