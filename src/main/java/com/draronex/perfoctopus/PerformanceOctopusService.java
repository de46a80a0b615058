/*
 * Service whose constructor installs a PerformanceOctopusServiceImpl built from the inherited
 * session registry, client factory and handler factory.
 */
package com.draronex.perfoctopus;

import com.draronex.diagnostic.common.AIDLService;

public class PerformanceOctopusService extends AIDLService {
    public PerformanceOctopusService() {
        this.impl = new PerformanceOctopusServiceImpl(this.clientSessionRegistry, this.serviceClientFactory, this.handlerFactory);
    }
}
