/*
 * A KeyedRegistry mapping long session ids to ClientSession objects.
 */
package com.draronex.diagnostic.common;

public final class ClientSessionRegistry extends KeyedRegistry<ClientSession>
{
}
