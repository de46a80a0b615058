/*
 * Resumable computation that exposes its Action context and is resumed with an untyped result.
 */
package coroutine;

public interface Continuation<T> {
    Action getContext();

    void resumeWith(Object result);
}
