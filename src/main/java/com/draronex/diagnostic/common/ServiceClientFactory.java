/*
 * A CachedDbAccess whose load makes a new ServiceInvokeNotificationHolder for the given id, the
 * queue type a session's sender holds.
 */
package com.draronex.diagnostic.common;

import app.storage.CachedDbAccess;

public final class ServiceClientFactory extends CachedDbAccess
{
    public ServiceClientFactory() {
        super(1);
    }

    @Override
    public final CacheEntry load(final long id) {
        return new ServiceInvokeNotificationHolder(id);
    }
}
