/*
 * Holds a callback's id, name and notify action; ServiceConnector registers the id and notify
 * action, and ServiceClientBase sends the id with each invoke and unregister. The id is 0 until
 * setId.
 */
package service.client;

import com.draronex.diagnostic.common.ServiceInvokeNotification;

public abstract class ServiceNotifyBase<TData extends ServiceInvokeNotification> implements ServiceCallback<TData> {
    private long id;
    private String name;
    private String notifyAction;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getNotifyAction() {
        return notifyAction;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }
}
