package app.packageservice;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

/**
 * Handlers for the package service: start and stop, install and uninstall results, status changes,
 * and loaded menu trees and package info. Loaded results also hand over the notification they came
 * from. Install, uninstall and general installer events all share one arguments type.
 */
public interface PackageServiceCallback {

    /**
     * 服务启动事件处理器
     */
    void onServiceStarted();

    /**
     * 安装成功事件处理器
     *
     * @param eventArguments
     */
    void onInstallSucceeded(DiagnosticPackageInstallerEventArguments eventArguments);

    /**
     * 卸载成功事件处理器
     *
     * @param eventArguments
     */
    void onUninstallSucceeded(DiagnosticPackageInstallerEventArguments eventArguments);

    /**
     * 升级安装打包状态改变事件处理器
     *
     * @param packageName
     * @param isSuccess
     * @param errorCode
     * @param errorText
     */
    void onPackageStatusChanged(String packageName, boolean isSuccess, int errorCode, String errorText);

    /**
     * 菜单树加载完成事件处理器
     *
     * @param root
     * @param notification
     */
    void onMenuNodeLoaded(DiagnosticPackageMenuNode root, DiagnosticPackageServiceNotification notification);

    /**
     * 软件包信息更新事件处理器
     *
     * @param packageName
     * @param version
     * @param forced
     * @param installAutomatically
     * @param errorCode
     * @param errorText
     */
    void onPackageInfoUpdated(String packageName, String version, boolean forced, boolean installAutomatically, int errorCode, String errorText);

    /**
     * 软件包信息加载完成事件处理器
     *
     * @param packageInfo
     * @param notification
     */
    void onPackageInfoLoaded(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification notification);

    /**
     * 软件包事件处理器
     *
     * @param args
     */
    void onInstallerEvent(DiagnosticPackageInstallerEventArguments args);

    /**
     * 服务停止事件处理器
     */
    void onServiceStopped();
}
