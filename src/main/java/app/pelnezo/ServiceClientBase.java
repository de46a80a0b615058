/*
 * Base for service clients: a ServiceNotifier that carries a name field.
 */
package app.pelnezo;

public abstract class ServiceClientBase implements ServiceNotifier {
    public String name;
}
