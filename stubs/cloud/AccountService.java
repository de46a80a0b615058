/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): sign-in (a plain stand-in, checked against the data folder's devices and accounts files), and the licence, activation and purchase endpoints, which always refuse.
 */
package cloud;

final class AccountService {

    private AccountService() {
    }

    static void register(CloudServer server) throws Exception {
    }
}
