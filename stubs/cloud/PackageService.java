/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): client config, UI package, VCI firmware, app update and vehicle packages, answered from the data folder.
 */
package cloud;

final class PackageService {

    private PackageService() {
    }

    static void register(CloudServer server) throws Exception {
    }
}
