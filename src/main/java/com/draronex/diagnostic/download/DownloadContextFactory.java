/*
 * Builds the DownloadContext for a client id when the cache has none, wrapping the session that
 * the shared registry returns for that id.
 */
package com.draronex.diagnostic.download;

import app.storage.CachedDbAccess;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.CacheEntry;

public final class DownloadContextFactory extends CachedDbAccess {
	
	
	public ClientSessionRegistry	owner;
	

	public DownloadContextFactory(ClientSessionRegistry owner) {
		super(1);
		this.owner = owner;
	}
	
	
	@Override
	public CacheEntry load(long id) {

		return new DownloadContext(owner.get(id));
	}
	
}
