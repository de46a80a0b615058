/*
 * Scans for a Bluetooth LE device whose advertised name equals the app's package suffix, and
 * stores the first match as the last Bluetooth device in the user profile. onStartChecked refuses
 * to start by throwing when BLE VCI is off in settings, or when the saved device is still known to
 * BluetoothDeviceManager with a non-empty name. Otherwise it clears matched and starts a scan with
 * this object as the ScanListener. A match in onDeviceFound saves the device, stops the runner and
 * notifies listeners. onScanFinished stops and notifies only if the runner is still started.
 */
package bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import app.bluetooth.BlueClient;
import app.bluetooth.ScanListener;

import bluetooth.BluetoothDeviceManager;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * scan the target bluetooth maintained in store
 */
public final class BleVciScanner extends ToggleRunner implements ScanListener {

  /**
   * Set true only by a name match in onDeviceFound, and reset to false before each scan starts.
   */
  public AtomicBoolean matched;
  public DiagnosticAppManager appCore;
  public ArrayList listeners;

  public BleVciScanner(DiagnosticAppManager core) {
    super(0);
    this.appCore = core;
    this.matched = new AtomicBoolean(false);
    this.listeners = new ArrayList();
  }

  /**
   * The matched argument is not passed on: each ResultListener gets a bare onResult(), and an
   * exception from one listener is swallowed so the rest are still called.
   */
  public final void notifyListeners(boolean matched) {
    Iterator i = listeners.iterator();
    while(i.hasNext()) {
      ResultListener listener = (ResultListener) i.next();
      try {
        listener.onResult();
      } catch (Exception e) {

      }
    }
  }

  @Override public final void onStartChecked() throws Exception {

    String packageSuffix = DeviceUtils.getPackageSuffix(appCore.context);

    if (!Boolean.TRUE.equals(appCore.clientConfig.store.manager.getSettings().getBleVCI())) {
      Log.d("BLeVCIScanner", "ble scanning is not necessary.");
      throw new Exception("it is not ble vci,do not need scan,canceled.");
    }

    boolean scanNecessary = true;


    UserProfile.FavouriteBluetoothDevice _device =
            appCore.clientConfig.store.manager.getUserProfile().getLastBluetoothDevice();

    // The saved name only has to start with the suffix, while onDeviceFound needs an exact match,
    // so a saved "ABC-1" with suffix "ABC" still skips the scan.
    if ( _device != null && _device.getName().startsWith(packageSuffix)) {
      BluetoothDevice device = BluetoothDeviceManager.getDeviceByAddress(_device.getMac());
      if (device != null && !TextUtils.isEmpty(device.getName())) {
        scanNecessary = false;
      }
    }

    if (!scanNecessary) {
      Log.d("BLeVCIScanner", "ble scanning is not necessary.");
      throw new Exception("do not need scan,canceled.");
    }

    Log.d("BLeVCIScanner", "ble scanning ....");

    // Cleared here so a match from an earlier scan does not show through in onScanFinished.
    matched.set(false);
    BlueClient.getInstance().startScan(0, this);
  }

  @Override public final void onStopChecked() {
    BlueClient.getInstance().stopScan2();
  }


  @Override public final void onScanFinished() {
    // Notifies with the current matched value, but only while the runner reports itself started.
    if (isStarted()) {
      stop();
      notifyListeners(matched.get());
    }
  }

  @Override public final void onDeviceFound(BluetoothDevice device) {
    ArrayList _list = new ArrayList();
    String packageSuffix = DeviceUtils.getPackageSuffix(appCore.context);

    if (TextUtils.isEmpty(packageSuffix)) {
      return;
    }

    if (device == null) {
      return;
    }

    if (TextUtils.isEmpty(device.getName())) {
      return;
    }

    // An exact, case-sensitive name match is required, and the profile is saved before listeners
    // are notified.
    if (device.getName().equals(packageSuffix)) {
      UserProfile.FavouriteBluetoothDevice _device = new UserProfile.FavouriteBluetoothDevice();
      _device.setMac(device.getAddress());
      _device.setName(device.getName());
      _list.add(_device);

      appCore.clientConfig.store.manager.getUserProfile().setLastBluetoothDevice(_device);
      appCore.clientConfig.store.manager.save();

      matched.set(true);
      stop();
      notifyListeners(true);
    }

  }
  public interface ResultListener {
    void onResult();
  }
}
