/*
 * Singleton Action whose get does nothing. readResolve returns INSTANCE, so deserializing yields
 * that same object. hashCode is always 0.
 */
package coroutine;

import java.io.Serializable;

public final class EmptyContext implements Action, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();
    private static final long serialVersionUID = 0;

    private final Object readResolve() {
        return INSTANCE;
    }

    public void get() {
    }

    public int hashCode() {
        return 0;
    }


    public String toString() {
        return "EmptyCoroutineContext";
    }
}
