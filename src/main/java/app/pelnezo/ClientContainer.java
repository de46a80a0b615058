/*
 * Registry of ClientEntry values, keyed by the client tag given at registration.
 */
package app.pelnezo;

import com.draronex.diagnostic.common.KeyedRegistry;

public final class ClientContainer extends KeyedRegistry<ClientEntry> {
}
