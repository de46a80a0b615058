/*
 * Contract for a named match test taking any object.
 */
package filter;

public interface Filter<T> {
    String getName();

    boolean matches(Object obj);
}
