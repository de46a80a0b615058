/*
 * Handles calls from registered client sessions and accepts only the collect api. Registration
 * points the session's data at this impl, and unregistering clears it. Collect parses the params
 * as a DownloadParameter and reports whether it is valid.
 */
package com.draronex.perfoctopus;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.HandlerFactory;
import com.draronex.diagnostic.common.ServiceClientFactory;
import com.draronex.diagnostic.common.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.Objects;

public class PerformanceOctopusServiceImpl extends ServiceImplBase {
    /**
     * The only api name that doInvoke routes to collect.
     */
    public static final String SERVICE_API_COLLECT = "draronex.perfoctopus.collect";
    private static final String TAG = "PerfOctServiceImpl";

    public PerformanceOctopusServiceImpl(ClientSessionRegistry clientSessionRegistry, ServiceClientFactory serviceClientFactory, HandlerFactory handlerFactory) {
        super(clientSessionRegistry, serviceClientFactory, handlerFactory);
    }

    /**
     * Only "draronex.perfoctopus.collect" is handled, and any other api returns false. The params are
     * logged before api is checked.
     */
    @Override // com.draronex.diagnostic.common.ServiceImplBase
    public boolean doInvoke(ClientSession clientSession, String api, String params, String extra) {
        // Logging comes before the null check, so a null api is logged as "null" and then makes
        // requireNonNull throw a NullPointerException.
        Log.i(TAG, "client " + clientSession.id + " doInvoke " + api + " with " + params);
        Objects.requireNonNull(api);
        return !api.equals(SERVICE_API_COLLECT) ? false : collect(clientSession.id, params);
    }

    @Override // com.draronex.diagnostic.common.ServiceImplBase
    public void onRegistered(ClientSession clientSession) {
        // The session is tied to this impl while registered and detached in onUnregister.
        clientSession.data = this;
    }

    @Override // com.draronex.diagnostic.common.ServiceImplBase
    public void onUnregister(ClientSession clientSession) {
        clientSession.data = null;
    }

    /**
     * The id is not used in the body; the result depends only on the parsed JSON.
     */
    private boolean collect(long id, String json) {
        try {
            // If parsing throws, or yields null so that isValid throws, the catch turns it into
            // false.
            DownloadParameter parseFromJson = DownloadParameter.parseFromJson(json);
            if (!parseFromJson.isValid()) {
                return false;
            }
            // A valid parameter gives true whether or not a service name is set.
            if (TextUtils.isEmpty(parseFromJson.getServiceName())) {
                return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
