/*
 * Hosts the download feature as an Android service. The constructor builds the per-session queue
 * and scheduler factories and marks the service enabled. onCreate combines them with the inherited
 * session registry and factories into a DownloadServiceImpl, which is also published as impl.
 * onDestroy drops that implementation before the base class tears down.
 */
package com.draronex.diagnostic.download;

import android.content.Context;

import com.draronex.diagnostic.common.AIDLService;

 public class DownloadService extends AIDLService{

    public Context context;
    public DownloadService() {
        context = getBaseContext();
        paramQueueManager = new DownloadContextFactory(clientSessionRegistry);
        schedulerManager = new DownloadSchedulerFactory(context,paramQueueManager);
        enabled = true;
    }

    @Override
    public final void onCreate() {

        super.onCreate();
        // The implementation is built once per service instance and also exposed as impl.
        if(this.serviceImpl == null) {
            this.serviceImpl = new DownloadServiceImpl(
                    this.clientSessionRegistry,
                    this.paramQueueManager,
                    this.schedulerManager,
                    this.serviceClientFactory,
                    this.handlerFactory);
            this.impl = this.serviceImpl;
        }

    }

    @Override
    public final void onDestroy() {

        this.serviceImpl = null;
        super.onDestroy();
    }

    public DownloadContextFactory paramQueueManager;
    public DownloadSchedulerFactory schedulerManager;
    public DownloadServiceImpl serviceImpl;
}
