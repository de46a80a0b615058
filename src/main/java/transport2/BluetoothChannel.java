/*
 * Binds an RPC handler named "bt" to a Bluetooth device. configure picks the device from the
 * request's "mac" or "name" parameter, or falls back to the manager's current device.
 * createTransport then wraps the chosen device in a BluetoothTransport. Reads are not handled
 * here, and closing does nothing.
 */
package transport2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.netty.buffer.ByteBufAllocator;

import rpc.RpcHandler;
import rpc.RpcRequestContext;
import rpc.RpcServiceRegistry;

import app.vehicledb.VehicleDatabase;

import transport.Transport;
import transport.BluetoothTransport;

import bluetooth.BluetoothDeviceManager;

public final class BluetoothChannel extends RpcHandler {
    public BluetoothDevice device;
    public BluetoothDeviceManager bluetoothManager = BluetoothDeviceManager.instance;

    @Override
    public final void configure(VehicleDatabase message) {
        RpcRequestContext requestContext = (RpcRequestContext) message.context;
        String name = requestContext.getParam("name");
        String mac = requestContext.getParam("mac");
        // A non-empty mac always takes precedence over name. name is used only when mac is empty,
        // and when both are empty the manager's own device is used. A lookup that finds nothing
        // leaves device null.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(mac)) {
            this.device = this.bluetoothManager.device;
        } else if (!TextUtils.isEmpty(mac)) {
            this.device = BluetoothDeviceManager.getDeviceByAddress(mac);
        } else {
            this.device = BluetoothDeviceManager.findDeviceByKeyword(name);
        }
    }

    @Override
    public final boolean handleRead(VehicleDatabase message) {
        return false;
    }

    @Override
    public final Transport createTransport() {
        Transport transport = null;
        BluetoothDevice device = this.device;
        // When no device is set, the method launches the system Bluetooth settings screen as a new
        // task and returns null instead of a transport.
        if (device == null) {
            // No device chosen: open the system Bluetooth settings instead
            Context context = this.bluetoothManager.context;
            Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } else {
            transport = new BluetoothTransport(device);
        }
        return transport;
    }

    @Override
    public final void onClose() {
    }

    /**
     * The flag true, the name "bt", the allocator and the registry are all handed to RpcHandler
     * unchanged.
     */
    public BluetoothChannel(ByteBufAllocator byteBufAllocator, RpcServiceRegistry rpcServiceRegistry) {
        super(true, "bt", byteBufAllocator, rpcServiceRegistry);
    }
}
