/*
 * Per-client session record whose client is typed as a ServiceNotifier.
 */
package app.pelnezo;

import com.draronex.diagnostic.common.ClientSessionBase;

public final class ClientEntry extends ClientSessionBase<ServiceNotifier> {
}
