/*
 * Checked exception with the fixed message "dependencies not ready". It carries the ids of the
 * dependencies that were not ready and the package info passed along with them; both are stored as
 * given and returned unchanged by the getters.
 */
package app.profile;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

public final class DependenciesNotReadyException extends Exception {
    private List<String> notReadyDependencies;
    private DiagnosticPackageInfo packageInfo;

    public DependenciesNotReadyException(List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo) {
        super("dependencies not ready");
        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }

    public List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
