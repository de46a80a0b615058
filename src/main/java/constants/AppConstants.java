package constants;

/**
 * Defaults of the diagnosis reports.
 */
public final class AppConstants {
    /**
     * The diagnosis path of a report whose data names none: empty, the value a report's path
     * starts from in PtCtrlProcessor.
     */
    public static final String DEFAULT_DIAG_PATH = "";

    private AppConstants() {
    }
}
