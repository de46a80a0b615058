package rpc;

import java.util.HashMap;

/**
 * One parsed RPC request: "scheme://target/action?k=v&k2". The scheme names the service, the
 * target names the handler (or "*" for any), the action is write, read or control.
 * RpcDispatcher fills and clears a per-thread instance for each message.
 */
public final class RpcRequestContext {
    public static final String SEPARATOR = "://";
    public static final ThreadLocal<RpcRequestContext> THREAD_LOCAL = new ThreadLocal<RpcRequestContext>() {
        @Override
        protected RpcRequestContext initialValue() {
            return new RpcRequestContext();
        }
    };

    public String scheme;
    public String target;
    public String action;
    public final HashMap<String, String> params = new HashMap<>();

    public final String getParam(String name) {
        return params.get(name);
    }

    /**
     * The service name of a message: the text before the separator, or null.
     */
    public static String schemeOf(String message) {
        if (message == null) {
            return null;
        }
        int index = message.indexOf(SEPARATOR);
        return index > 0 ? message.substring(0, index) : null;
    }

    /**
     * The target of a message: the text between the separator and the next "/", or null.
     */
    public static String targetOf(String message) {
        if (message == null) {
            return null;
        }
        int index = message.indexOf(SEPARATOR);
        if (index <= 0) {
            return null;
        }
        String rest = message.substring(index + SEPARATOR.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? null : rest.substring(0, slash);
    }
}
