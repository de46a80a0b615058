/*
 * Callback interface with one method that takes nothing and returns nothing.
 */
package coroutine;

public interface Action {
    void get();
}
