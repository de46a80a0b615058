/*
 * ThrowableSuppressor subclass that adds no members of its own.
 */
package app.service;

import throwable.ThrowableSuppressor;

public final class ServiceAdapter extends ThrowableSuppressor {
}
