/*
 * OkHttp DNS resolver that bounds each lookup by timeoutSeconds, running DnsLookupTask on a fresh
 * thread and waiting on its FutureTask.
 */
package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

public final class TimedDns implements Dns {
    public long timeoutSeconds;

    public TimedDns(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override // okhttp3.Dns
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Null is rejected before any thread is started.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        try {
            DnsLookupTask dnsLookupTask = new DnsLookupTask(hostname);
            FutureTask futureTask = new FutureTask<>(dnsLookupTask);
            new Thread(futureTask).start();
            // Timeout, interruption and lookup failure all end in the catch below, which turns
            // them into an UnknownHostException that keeps the original as its cause.
            return (List) futureTask.get(this.timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
