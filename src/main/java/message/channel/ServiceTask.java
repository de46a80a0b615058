/*
 * Base for a job that the service submits to its executor; run calls execute once, and only while
 * the service is started.
 */
package message.channel;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public abstract class ServiceTask<MessageType extends Recyclable> implements Runnable {

    public AbstractMessageService<MessageType> service;
    public DiagnosticPackageInfo packageInfo;
    public String[] args;

    public ServiceTask(AbstractMessageService<MessageType> service) {
        this.service = service;
        this.packageInfo = service.packageInfo;
        this.args = null;
    }

    public abstract int execute();

    @Override
    public final void run() {

        long threadId = Thread.currentThread().getId();

        if (service.isStarted()) {
            try {
                // The int result is discarded and exceptions are only printed, so a failure ends
                // the job quietly.
                execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
