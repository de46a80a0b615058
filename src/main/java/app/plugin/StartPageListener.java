/*
 * Wraps a StartPage as a settings-holder callback, declaring no methods itself.
 */
package app.plugin;

public final class StartPageListener implements SettingsHolder.Callback {
    public final StartPage startPage;

    public StartPageListener(StartPage startPage) {
        this.startPage = startPage;
    }
}
