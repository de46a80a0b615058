/*
 * Holds a single shared Bluetooth LE session: adapter, GATT connection, the write and notify
 * characteristics found, and the byte and chunk queues. startScan reports devices through
 * LeScanCallback to a ScanListener until a delayed task on the main-looper handler calls
 * stopScan2. connect closes any earlier GATT, resets state, opens a new one and posts
 * ConnectTimeoutTask. GattCallback then discovers services, picks the characteristics, enables
 * notifications and posts ConnectSuccessTask or reports a break. Notifications feed receiveQueue
 * under receiveLock and signal dataAvailable for BleChannel.receive, while onCharacteristicWrite
 * sends queued chunks one at a time.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BlueClient {
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    /**
     * Set by BleChannel.connect. Success and break reports are made only while it is non-null.
     */
    public BleChannel channel;
    /**
     * Bound to the main looper. It runs the scan stop task, the connect timeout and every runnable
     * passed to runOnMain.
     */
    public Handler handler;

    /**
     * Filled byte by byte in onCharacteristicChanged and drained by BleChannel.receive. reset and
     * BleChannel.disconnect also clear it.
     */
    public static ConcurrentLinkedQueue<Byte> receiveQueue = new ConcurrentLinkedQueue<>();
    public static final ReentrantLock receiveLock = new ReentrantLock();
    /**
     * Signalled once per notification after its bytes are queued. Waiters must hold receiveLock,
     * as Condition requires.
     */
    public static final Condition dataAvailable = receiveLock.newCondition();


    public BlueClient() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Created lazily by getInstance. Because that method is synchronized, concurrent first calls
     * still share one object.
     */
    public static BlueClient instance = null;

    public static synchronized BlueClient getInstance()
    {
        if (instance == null) {
            instance = new BlueClient();
        }

        return instance;
    }

    /**
     * Ignored when no channel is registered. Otherwise ConnectionBreakTask runs on the main thread
     * through runOnMain.
     */
    public static void reportConnectionBreak(BlueClient client) {
        if (client.channel != null) {
            client.runOnMain(new ConnectionBreakTask(client));
        }
    }

    public HashMap<String, Map<String,BluetoothGattCharacteristic>> serviceCharacteristics = new HashMap<>();

    /**
     * Both are set only by onServicesDiscovered and nulled by reset. Together with gatt they
     * define isConnected.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * Services are matched by a lowercase suffix of this value, while characteristics must equal
     * their UUIDs exactly.
     */
    public UUID serviceUuid = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    public UUID writeCharacteristicUuid = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    public UUID notifyCharacteristicUuid = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Holds byte[] chunks from BleChannel.write. Each write removes the head;
     * onCharacteristicWrite stops sending when the list is empty.
     */
    public ArrayList writeQueue = new ArrayList();

    /**
     * Only the first call, while context is still null, does any work. It stores the application
     * context and creates gattCallback, which connect needs.
     */
    public final BlueClient init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();

            final BluetoothManager bluetoothManager =
                    (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();

            gattCallback = new GattCallback();
        }

        return this;
    }


    public GattCallback gattCallback;

    public LeScanCallback scanCallback = null;
    /**
     * Blocks a second startScan while one is active. It is cleared by stopScan2 or when no scanner
     * can be obtained.
     */
    public boolean scanning = false;
    /**
     * Kept so that an early stopScan2 can cancel the pending delayed stop.
     */
    private Runnable scanStopTask;

    public final void scan(int durationMillis, ScanListener listener) {
        startScan(durationMillis, listener);
    }

    public final void stopScan() {
        stopScan2();
    }

    /**
     * With no adapter, the listener is told the scan finished at once. If a scan is already
     * running, the call returns without calling the listener. The duration falls back to 5000 ms
     * when it is zero or negative, so 0 gives 5 s and 8000 gives 8 s.
     */
    public final void startScan(final int durationMillis, final ScanListener listener) {
        Log.d("BlueClient","1");

        if (adapter == null) {
            listener.onScanFinished();
            return;
        }
        // BluetoothAdapter.enable returns before the radio is on, and getBluetoothLeScanner
        // returns null while it is off. Hence the 1.1 s blocking wait and second attempt below.
        if (!adapter.isEnabled())
            adapter.enable();

        // check the pre-state is scanning or not
        if (this.scanning) {
            Log.d("BlueClient","is scanning ...");
            return;
        }

        this.scanning = true;

        // Clears characteristics, queues and received bytes left from any earlier connection
        // when no connection is live.
        if (!isConnected())
            reset();

        Log.d("BlueClient","2");

        // With an empty filter list every advertiser is reported; LeScanCallback then drops
        // devices without a name.
        List<ScanFilter> filters = new ArrayList<ScanFilter>();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);//扫描结果判断标准在MATCH_MODE_AGGRESSIVE和MATCH_MODE_STICKY之间可选
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        ScanSettings settings = builder.build();

        scanCallback = new LeScanCallback(listener);

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

        if (scanner == null) {
            Log.d("BlueClient","ble scanner not ready,sleep a while...");
            try {Thread.sleep(1100);} catch (Exception e) {e.printStackTrace();}
            Log.d("BlueClient","try to get ble scanner again.");
            scanner = adapter.getBluetoothLeScanner();
        }

        boolean scan_duration_set = false;

        if (scanner != null) {
            Log.d("BlueClient","start to scan ble device.");
            scanner.startScan(filters, settings, scanCallback);
            scan_duration_set = true;
        } else {
            Log.d("BlueClient","ble scanner not available,notice client right now.");
            this.scanning = false;
            scanCallback.listener.onScanFinished();
        }



        if (scan_duration_set) {
            Log.d("BlueClient","post stop ble scanner work to work queue.");
            handler.postDelayed(scanStopTask = new Runnable() {
                @Override
                public void run() {
                    stopScan2();
                }
            }, durationMillis <= 0 ? 5000 : durationMillis);
        }
    }

    /**
     * Does nothing unless a scan is active. It cancels the pending stop task, stops the scanner
     * and calls onScanFinished before clearing the flag.
     */
    public final void stopScan2() {
        if (!this.scanning)
            return;

        handler.removeCallbacks(scanStopTask);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
        scanCallback.listener.onScanFinished();
        this.scanning = false;
    }

    /**
     * The delay is the connect timeout, with 6000 ms used when it is zero or negative. The order
     * matters: the old GATT is closed and state reset before the new connectGatt, so stale
     * characteristics cannot make isConnected true early. removeCallbacksAndMessages(null) drops
     * every pending handler task, including a scan stop and any earlier timeout, before the new
     * timeout is posted.
     */
    public final void connect(final int delay, final String address) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }

        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception e) {
                Log.d("BlueClient", e.getMessage());
            }
        }

        reset();

        stopScan2();
        gatt = device.connectGatt(context, false, gattCallback);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new ConnectTimeoutTask(this),
                delay <= 0 ? 6 * 1000 : delay);
    }

    /**
     * This becomes true only after service discovery has found both characteristics, not when the
     * link itself comes up.
     */
    public final boolean isConnected()
    {
        return gatt != null &&  writeCharacteristic != null && notifyCharacteristic != null;
    }

    /**
     * Leaves gatt and manualDisconnect untouched. Only discovered state and queued data are
     * discarded.
     */
    public final void reset() {
        // clean
        writeCharacteristic = null;
        notifyCharacteristic = null;

        serviceCharacteristics.clear();

        receiveQueue.clear();

        writeQueue.clear();
    }

    /**
     * Runs inline when already on the main thread, so a task posted from there completes before
     * this returns.
     */
    public final void runOnMain(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Set by BleChannel.disconnect, and cleared on STATE_CONNECTED and by ConnectTimeoutTask after
     * a successful connect. While it is true, a disconnect event is not reported as a break.
     */
    public boolean manualDisconnect = false;
    public final class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("BleClient", "onConnectionStateChange。。。"+status+","+newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manualDisconnect = false;

                // Discovery, not this event, decides success; onServicesDiscovered reports it.
                BlueClient.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Resetting here makes isConnected false and discards unread bytes and unsent
                // chunks.
                reset();

                if (!manualDisconnect) {
                    reportConnectionBreak(BlueClient.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reports nothing here, so the characteristics stay null and
            // ConnectTimeoutTask reports the break when it fires.
            if (BlueClient.this.gatt == null || status != BluetoothGatt.GATT_SUCCESS)
                return;

            List<BluetoothGattService> services = BlueClient.this.gatt.getServices();
            int N = services.size();
            Log.e("--->", "发现蓝牙服务。。。" + N );
            for (int i = 0; i < N; ++i) {
                BluetoothGattService svc = services.get(i);
                String svcUUID = svc.getUuid().toString().toLowerCase(Locale.ENGLISH);

                if (svcUUID.endsWith(serviceUuid.toString().toLowerCase())) {
                    List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
                    for (BluetoothGattCharacteristic chara : chars) {

                        Log.e("--->", "服务。。。" + chara.getUuid().toString());

                        // Check write property
                        if (chara.getUuid().equals(writeCharacteristicUuid)) {
                            int writeProp = BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                            // A characteristic with the right UUID but neither write property is
                            // left unset, so isConnected stays false.
                            if ((chara.getProperties() & writeProp) > 0)
                                writeCharacteristic = chara;
                        }

                        // Check notify property
                        if (chara.getUuid().equals(notifyCharacteristicUuid)) {
                            notifyCharacteristic = chara;
                            Log.e("--->", "获取读服务成功。。。");
                            BlueClient.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                            boolean wres = false;
                            // Writes ENABLE_NOTIFICATION_VALUE to the client configuration
                            // descriptor only, as one descriptor write may be pending at a time.
                            // A failure, or a characteristic without that descriptor (wres stays
                            // false), is reported as a connection break.
                            for (BluetoothGattDescriptor g : notifyCharacteristic.getDescriptors())
                            {
                                if (!g.getUuid().equals(clientConfigUuid))
                                    continue;
                                g.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                wres = BlueClient.this.gatt.writeDescriptor(g);
                                break;
                            }
                            if (wres)
                            {
                                if (channel != null)
                                    runOnMain(new ConnectSuccessTask(BlueClient.this));
                            }
                            else
                            {
                                reportConnectionBreak(BlueClient.this);
                            }

                        }

                        // Stops the inner loop once both characteristics are found. Later matching
                        // services are still scanned.
                        if (writeCharacteristic != null && notifyCharacteristic != null)
                            break;
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead
                (BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            super.onCharacteristicRead(gatt, ch, status);
        }

        @Override
        public void onCharacteristicWrite
                (BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // The write status is not checked. Each completed write sends the next chunk until
            // writeQueue is empty, keeping one write outstanding at a time.
            if (ch.getUuid().equals(writeCharacteristic.getUuid()))
            {
                if (writeQueue.size() > 0)
                {
                    writeCharacteristic.setValue((byte[])writeQueue.get(0));
                    BlueClient.this.gatt.writeCharacteristic(writeCharacteristic);
                    writeQueue.remove(0);
                }
            }
        }

        @Override
        public void onCharacteristicChanged
                (BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // Each notification's bytes are appended in order under receiveLock, so receive sees
            // whole notifications.
            if (ch.getUuid().equals(notifyCharacteristic.getUuid()))
            {
                byte[] data = ch.getValue();
                try {
                    receiveLock.lock();

                    for (int i = 0; i < data.length; ++i)
                        receiveQueue.add(data[i]);
                    // 数据可用
                    dataAvailable.signal();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 释放锁
                    receiveLock.unlock();
                }
            }

        }

    };

}
