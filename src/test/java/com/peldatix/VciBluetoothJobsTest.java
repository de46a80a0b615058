package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import app.bluetooth.BlueClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The Bluetooth jobs, with the adapter, nearby devices and bond changes played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class VciBluetoothJobsTest {

    private FrontEndConsole.FrontEnd start() throws Exception {
        return new FrontEndConsole.FrontEnd();
    }

    private static final String VCI_MAC = "00:11:22:33:44:55";
    private static final String PHONE_MAC = "66:77:88:99:AA:BB";

    private static BluetoothDevice device(String mac, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The system's broadcast, as the adapter sends it. */
    private static String broadcast(FrontEndConsole.FrontEnd fe, Intent intent) throws Exception {
        fe.output.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        FrontEndConsole.settle(600);
        synchronized (fe.output) {
            return String.join("\n", fe.output).replace("\\", "");
        }
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void getIsBluePermissionAnswersWhetherAllBluetoothPermissionsAreGranted() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        assertEquals("OK: \"1\"", fe.call("getIsBluePermission", "[]"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("OK: \"0\"", fe.call("getIsBluePermission", "[]"));
    }

    @Test
    public void enableBluetoothAsksTheSystemToSwitchBluetoothOn() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("enableBluetooth", "[]", 1000);
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }

    @Test
    public void getBoundBluetoothAsynListsTheBondedDevices() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device(VCI_MAC, "VCI-7", BluetoothDevice.BOND_BONDED)));
        String out = fe.call("getBoundBluetoothAsyn", "[]").replace("\\", "");
        assertTrue(out, out.contains("BLUETOOTH_LIST") && out.contains(VCI_MAC) && out.contains("VCI-7"));
    }

    @Test
    public void getBoundBluetoothFindsTheNamedDeviceByScanAndRemembersIt() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        assertEquals("", fe.call("getBoundBluetooth", "[{\"name\":\"VCI-7\"}]", 1000));
        BlueClient client = BlueClient.getInstance();
        ScanRecord record = ScanRecord.parseFromBytes(new byte[0]);
        for (BluetoothDevice d : new BluetoothDevice[] {device(PHONE_MAC, "PHONE", 10), device(VCI_MAC, "VCI-7", 10)}) {
            for (ScanCallback scan : shadowOf(client.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, record, -50, 0L));
            }
        }
        FrontEndConsole.settle(300);
        String out = String.join("\n", fe.output);
        assertTrue(out, out.contains("BLUETOOTH_LIST") && out.contains(VCI_MAC) && !out.contains(PHONE_MAC));
        assertEquals(VCI_MAC, DiagnosticApplicationPlugin.applicationContext.clientConfig.getSettings()
                .store.getUserProfile().getLastBluetoothDevice().getMac());
        assertFalse(client.scanning);
    }

    @Test
    public void startScanBluetoothDevicesReportsUnbondedDevicesWithTheGivenPrefix() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("startScanBluetoothDevices", "[[\"vci\"]]", 1000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        String out = broadcast(fe, found(device(VCI_MAC, "VCI-1", BluetoothDevice.BOND_NONE)));
        assertTrue(out, out.contains("BLUETOOTH_DEVICE") && out.contains(VCI_MAC));
        assertEquals("", broadcast(fe, found(device(PHONE_MAC, "PHONE", BluetoothDevice.BOND_NONE))));
    }

    @Test
    public void stopScanBluetoothDevicesEndsTheScan() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("startScanBluetoothDevices", "[[\"VCI\"]]", 1000);
        fe.call("stopScanBluetoothDevices", "[]", 1000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("", broadcast(fe, found(device(VCI_MAC, "VCI-1", BluetoothDevice.BOND_NONE))));
    }

    @Test
    public void bindBluetoothDeviceBondsAFoundDeviceAndReportsTheOutcome() throws Exception {
        FrontEndConsole.FrontEnd fe = start();
        fe.call("startScanBluetoothDevices", "[[\"VCI\"]]", 1000);
        BluetoothDevice vci = device(VCI_MAC, "VCI-1", BluetoothDevice.BOND_NONE);
        assertEquals("", fe.call("bindBluetoothDevice", "[\"" + VCI_MAC + "\"]", 1000));
        String out = broadcast(fe, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, vci)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(out, out.contains("BLUETOOTH_DEVICE_BIND_RESULT") && out.contains("\"data\":\"0\""));
        // a device already bonded is not bonded again: failure ("1")
        device(PHONE_MAC, "PHONE", BluetoothDevice.BOND_BONDED);
        out = fe.call("bindBluetoothDevice", "[\"" + PHONE_MAC + "\"]").replace("\\", "");
        assertTrue(out, out.contains("BLUETOOTH_DEVICE_BIND_RESULT") && out.contains("\"data\":\"1\""));
    }
}
