/*
 * Android service hosting the RPC system. onCreate creates a bluetooth name filter holding this
 * service, then registers a receiver on the shared BluetoothDeviceManager for ACL disconnect and
 * adapter state broadcasts, then creates the RpcServer and the RPCSystemServiceImpl that routes
 * client calls. onDestroy unregisters that receiver under the same lock before calling super. The
 * manager's watching flag is the shared state that keeps registration and unregistration paired.
 */
package com.draronex.diagnostic.rpc;

import bluetooth.BluetoothDeviceManager;

import android.content.Context;
import android.content.IntentFilter;

import com.draronex.diagnostic.common.AIDLService;
import com.draronex.diagnostic.common.BluetoothNameFilter;

import rpc.RpcServer;

public class RPCSystemService extends AIDLService {

    public RPCSystemServiceImpl serviceImpl;
    public BluetoothNameFilter serviceContextHolder;
    public RpcServer rpcServer;

    @Override
    public final void onCreate() {
        super.onCreate();
        // The null checks let onCreate run more than once without creating a second holder, server
        // or implementation.
        if(serviceContextHolder == null) {
            serviceContextHolder = new BluetoothNameFilter(this);
            // start watching bluetooth connection and adapter state changes once
            BluetoothDeviceManager bluetoothManager = BluetoothDeviceManager.getInstance(this);
            // BluetoothDeviceManager is shared. The lock keeps the watching flag and the receiver
            // registration changing together, so only one receiver is ever registered.
            synchronized (bluetoothManager) {
                if (!bluetoothManager.watching) {
                    bluetoothManager.receiver = bluetoothManager.new AdapterStateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                    filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
                    bluetoothManager.context.registerReceiver(bluetoothManager.receiver, filter);
                    bluetoothManager.watching = true;
                }
            }
        }
        // The server must exist before the implementation is built, because it is passed to its
        // constructor.
        if (rpcServer == null) {
            rpcServer = new RpcServer();
        }
        // Culture is fixed to "en-US"; the registry and factories are fields inherited from
        // AIDLService.
        if (this.serviceImpl == null) {
            // impl and serviceImpl are set to the same object.
            impl = this.serviceImpl = new RPCSystemServiceImpl(this, "en-US", rpcServer, clientSessionRegistry,
                    serviceClientFactory, handlerFactory);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // Skipped when onCreate never created the holder; the manager is looked up again
            // through the holder's context.
            if (this.serviceContextHolder != null) {
                BluetoothDeviceManager bluetoothManager =
                        BluetoothDeviceManager.getInstance((Context) serviceContextHolder.context);
                synchronized (bluetoothManager) {
                    // Android throws IllegalArgumentException when unregistering a receiver that
                    // is not registered, so the flag guards against a second unregister.
                    if (bluetoothManager.watching) {
                        bluetoothManager.context.unregisterReceiver(bluetoothManager.receiver);
                        bluetoothManager.watching = false;
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so super.onDestroy still runs.
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
