/*
 * Empty interface with no methods; implementing it adds nothing.
 */
package com.draronex.appcore.diagnosis;

public interface Callback {
}
