/*
 * Combines many component callback interfaces into one type, so a single object can serve as the
 * listener for login, profile sync, update, package, VCI firmware, Bluetooth, download, location,
 * bind and data-stream components. It declares nothing of its own, so an implementer must provide
 * the abstract methods of every extended interface.
 */
package com.draronex.appcore;

import com.draronex.appcore.diagnosis.DiagnosticListener;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import app.cloud.sync.AppUpdater;
import app.cloud.sync.DiagnosticUpdater;
import app.cloud.sync.LocationReporter;
import app.cloud.sync.MaintainDocUrlLoader;
import app.cloud.sync.ProfileSyncManager;
import app.cloud.sync.SessionManager;
import app.cloud.sync.UiUpdater;
import app.bluetooth2.NativeVciManager;
import app.callback.ProgressCallback;
import app.pelnezo.ClientCallback;
import app.diag.UsbCopyInstaller;
import app.diagnostic.callbacks.DiagnosticCallback;
import app.download.DownloadCallback;
import app.ibm.IbmBindHandler;
import app.packageservice.PackageServiceCallback;
import service.client.ServiceClientListener;
import vdi.BindResultListener;

/**
 * When two extended interfaces declare the same method signature, one implementation serves both.
 * If their return types clash, this interface itself fails to compile.
 */
public interface AppCallbacks extends
      SessionManager.LoginCallback
    , ProfileSyncManager.ProfileSyncCallback
    , AppUpdater.VersionCheckListener
    , UiUpdater.UiVersionCallback
    , DiagnosticUpdater.UpdateListener
    , PackageServiceCallback
    , ServiceClientListener
    , ClientCallback
    , DiagnosticPackageUpdaterManager.StateListener
    , NativeVciManager.FirmwareUpgradeListener
    , DiagnosticListener
    , MaintainDocUrlLoader.DocUrlCallback
    , DownloadCallback
    , UsbCopyInstaller.Listener
    , BluetoothWatcher.StateListener
    , LocationReporter.ReportCallback
    , DiagnosticCallback
    , IbmBindHandler.Callback
    , BindResultListener
    , ProgressCallback
    , DataStreamActivity.DataStreamFinishListener
{
}
