/*
 * Maps long ids to clients in a ConcurrentHashMap with boxed Long keys, shared across threads.
 */
package com.draronex.diagnostic.common;

import java.util.concurrent.ConcurrentHashMap;

public class KeyedRegistry<TClient>
{
    public ConcurrentHashMap clients;
    
    public KeyedRegistry() {
        this.clients = new ConcurrentHashMap();
    }
    
    public final TClient get(final long id) {
        TClient value = null;
        if (this.clients.containsKey(id)) {
            value = (TClient) this.clients.get(id);
        }
        return value;
    }
    
    public final void put(final long id, final TClient clientInterface) {
        // A repeated id replaces the old client; a null client makes ConcurrentHashMap.put throw
        // NullPointerException after the old entry has already been removed.
        if (this.clients.containsKey(id)) {
            this.clients.remove(id);
        }
        this.clients.put(id, clientInterface);
    }
}
