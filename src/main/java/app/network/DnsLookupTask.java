/*
 * Callable that resolves a hostname to all of its addresses and returns them as a List, so
 * TimedDns can run the lookup on another thread under a timeout.
 */
package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class DnsLookupTask implements Callable {
    public final String hostname;

    public DnsLookupTask(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public final Object call() throws UnknownHostException {
        InetAddress[] inetAddressArr = InetAddress.getAllByName(hostname);
        return Arrays.asList(inetAddressArr);
    }
}
