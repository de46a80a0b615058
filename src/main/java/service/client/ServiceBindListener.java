/*
 * Callbacks fired when a ServiceWrapper's registration succeeds and when its bound connection is
 * torn down.
 */
package service.client;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

import java.io.Serializable;

public interface ServiceBindListener {
    void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> wrapper);

    void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> wrapper);
}
