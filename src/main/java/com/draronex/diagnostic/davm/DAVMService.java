/*
 * Android service that builds one DAVMServiceImpl on creation from the base service's registry and
 * factories, installs it as the base impl, and drops it on destroy.
 */
package com.draronex.diagnostic.davm;

import com.draronex.diagnostic.common.AIDLService;

/**
 * 诊断镜像虚拟机服务
 */
public class DAVMService extends AIDLService {
    public DAVMServiceImpl serviceImpl;

    @Override
    public final void onCreate() {
        super.onCreate();

        if (serviceImpl == null) {
            impl = serviceImpl = new DAVMServiceImpl(this, clientSessionRegistry, serviceClientFactory, handlerFactory);
        }
    }

    @Override
    public final void onDestroy() {
        serviceImpl = null;
        super.onDestroy();
    }
}
