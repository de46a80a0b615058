package scan;

/**
 * The scan service's callbacks (DiagnosticRunner listens).
 */
public interface ScanService {
    /**
     * Told of a scan event.
     */
    interface ScanListener {
        void onEvent();
    }
}
