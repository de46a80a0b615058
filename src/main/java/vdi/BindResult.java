/*
 * Outcome of a serial-number bind; bound stays false unless a valid non-zero serial was given.
 */
package vdi;

public final class BindResult {
    public boolean bound = false;
}
