/*
 * Provides a pooled task whose execute does nothing, so running it finishes at once without
 * downloading, notifying the listener or returning itself to the pool.
 */
package com.draronex.diagnostic.download;

import io.netty.util.Recycler;

public final class EmptyDownloadTask extends DownloadTask {

	public Recycler.Handle<EmptyDownloadTask>	handle;

	public static final Recycler		RECYCLER	= new Recycler() {

														@Override
														public Object newObject(Handle handle) {

															return new EmptyDownloadTask(handle);
														}
													};


	private EmptyDownloadTask(Recycler.Handle<EmptyDownloadTask> handle) {

		this.handle = handle;
	}


	@Override
	public void execute() {
		
	}

}
