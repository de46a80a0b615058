/*
 * A ClientSessionBase whose client is an IClientInterface, the type ClientSessionRegistry stores.
 */
package com.draronex.diagnostic.common;

public final class ClientSession extends ClientSessionBase<IClientInterface>
{
}
