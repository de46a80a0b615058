/*
 * A serializable record of a connection's name, its host and whether it was taken from cache.
 */
package app.connection;

import java.io.Serializable;

public final class ConnectionInfo implements Serializable {

    public String name;
    public String host;
    public boolean isFromCache;
}
