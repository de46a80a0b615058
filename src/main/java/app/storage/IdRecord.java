/*
 * Serializable record whose string _ID stays "0" until it is set.
 */
package app.storage;

import java.io.Serializable;

public class IdRecord implements Serializable {
    public String _ID = "0";
}
