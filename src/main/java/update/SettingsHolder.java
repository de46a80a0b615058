package update;

import com.draronex.settings.LoginState;

/**
 * Keeps a replaceable reference to the login state given at construction.
 */
public final class SettingsHolder {

    public LoginState settings;

    public SettingsHolder(LoginState settings){
        this.settings = settings;
    }


}
