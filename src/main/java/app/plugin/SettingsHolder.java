package app.plugin;

import com.draronex.settings.LoginState;

/**
 * Holds the login settings and a callback. Both fields can be reassigned.
 */
public final class SettingsHolder {
    public LoginState settings;
    public Callback callback;

    /**
     * This interface declares no methods.
     */
    public interface Callback {}

    public SettingsHolder(LoginState settings, Callback callback) {
        this.settings = settings;
        this.callback = callback;
    }
}
