/*
 * Listener for completed install and uninstall of diagnostic packages. Each event receives the
 * installer's event arguments.
 */
package app.packageservice;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;

import java.util.EventListener;

public interface PackageListener extends EventListener {

    /**
     * 安装完成事件
     *
     * @param e
     */
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e);

    /**
     * 卸载完成事件
     *
     * @param e
     */
    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e);
}
