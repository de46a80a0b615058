/*
 * A CachedDbAccess whose load builds a NotificationHandler for the session the registry holds
 * under that id; an unknown id passes a null session on.
 */
package com.draronex.diagnostic.common;

import app.storage.CachedDbAccess;

public final class HandlerFactory extends CachedDbAccess
{
    public ClientSessionRegistry registry;
    
    public HandlerFactory(final ClientSessionRegistry registry) {
        super(1);
        this.registry = registry;
    }
    
    @Override
    public final CacheEntry load(final long id) {
        return new NotificationHandler(this.registry.get(id));
    }
}
