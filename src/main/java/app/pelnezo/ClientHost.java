package app.pelnezo;

/**
 * The client that a ClientRegistrar connects to its dummy service and tells of the connection
 * (DummyServiceClient).
 */
public interface ClientHost {
}
