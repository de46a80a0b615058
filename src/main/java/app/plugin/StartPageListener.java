package app.plugin;

public final class StartPageListener implements DialogController.DialogCallback {
    public final StartPage page;

    public StartPageListener(StartPage startPage) {
        this.page = startPage;
    }
}
