/*
 * Callback receiving a numeric id with the exception raised.
 */
package app.vci;

public interface ErrorListener {

    abstract void onError(int id, Exception e);
}
