package app.network;

/**
 * The servers that the code names by a fixed address. The system property fixed.hosts.target, where it is
 * set (as for the runs and tests on a development machine), points them at that host instead, such as this
 * machine; where it is unset, as on a device, the addresses stay.
 */
public final class FixedHosts {

    private FixedHosts() {
    }

    public static String at(String url) {
        String target = System.getProperty("fixed.hosts.target");
        return target == null ? url : url.replaceFirst("^(\\w+://)[^/:]+", "$1" + target);
    }
}
