/*
 * Search request whose only behaviour is a fixed descriptive toString text.
 */
package pelvadex;

public final class BroadcastRequest {

    @Override
    public final String toString() {
        return "BroadcastRequest [signature=BOSCH-VDI, version=1.0, command=SEARCH, need_ssl=true]";
    }

}
