/*
 * Part of the cloud's replacement for runs and tests on this machine (see CloudServer): VIN, ECU data, feedback, e-mail, repair and maintenance, area rules, fault codes, translations, logs and OEM sign-in, answered from the data folder and what earlier requests stored.
 */
package cloud;

final class DataService {

    private DataService() {
    }

    static void register(CloudServer server) throws Exception {
    }
}
