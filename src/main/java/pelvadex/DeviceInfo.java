/*
 * Plain pair of key and value strings with no behaviour.
 */
package pelvadex;

public final class DeviceInfo {

    public String key;
    public String value;
}
