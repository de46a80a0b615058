package diagstate;

/**
 * Process-wide state of the diagnosis run: interrupted marks a run that was broken off; it is
 * cleared when a package is prepared to run.
 */
public final class DiagnosisFlags {
    public static volatile boolean interrupted;

    private DiagnosisFlags() {
    }
}
