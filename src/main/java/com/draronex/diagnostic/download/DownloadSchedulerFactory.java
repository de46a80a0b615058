/*
 * Creates the scheduler for a client id when the cache has none, taking that id's DownloadContext
 * from the context factory's cache, so the scheduler and the factory use the same queue and
 * session.
 */
package com.draronex.diagnostic.download;

import android.content.Context;

import app.storage.CachedDbAccess;
import com.draronex.diagnostic.common.CacheEntry;

public final class DownloadSchedulerFactory extends CachedDbAccess {

	
	public Context						ctx;
	
	public DownloadContextFactory		factory;
	
	
	
	public DownloadSchedulerFactory(Context ctx, DownloadContextFactory owner) {
		super(1);
		this.factory = owner;
		this.ctx = ctx;
	}
	
	
	@Override
	public CacheEntry load(long id) {
	
		DownloadContext context = (DownloadContext) factory.getCached(id);
		
		return new DownloadScheduler(ctx, context, id);
	}

}
