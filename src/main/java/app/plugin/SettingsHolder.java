/*
 * Pairs a LoginState with a Callback listener; both fields are public and may be replaced after
 * construction.
 */
package app.plugin;

import com.draronex.settings.LoginState;

public final class SettingsHolder {
    public LoginState loginState;
    public Callback listener;

    public interface Callback {}

    public SettingsHolder(LoginState settings, Callback callback) {
        this.loginState = settings;
        this.listener = callback;
    }
}
