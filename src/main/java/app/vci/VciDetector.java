/*
 * Finds VCI channels over tty, bluetooth, ble and usb and keeps at most one channel of each type
 * in channels. Each scheduleDetect posts a handler message, and every processMessage cycle,
 * holding the static LOCK with busy set, tries enabled tty on every sixth cycle and enabled
 * bluetooth and ble on each, skipping those two while a one-off request is pending; while
 * bluetooth is enabled it reschedules itself after 5 s, or 20 s after three straight misses.
 * updateChannel reconciles the stored entry of a type with each new result and tells
 * DetectListeners of additions and removals. detectMask picks the links, start, stop, pause and
 * resume gate the cycles, and subclasses create the tty and bluetooth channels.
 */
package app.vci;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.common.WorkerMachine;
import com.ralmezo.platform.MyExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.bluetooth2.UsbDeviceManager;
import app.bluetooth2.UsbVciChannel;
import app.usb.VciUsbFilter;

/**
 * detect vci devices over various links,It can be detected in this way:
 * over com/usb/bluetooth by pre-defined detect timing;
 * over bluetooth if connected by system;
 * Channel types used here: 1 tty, 2 bluetooth, 4 ble, 8 usb.
 */
public abstract class VciDetector extends WorkerMachine {

  /**
   * channel connectionCharacters by channel type
   */
  public HashMap connectionCharacters;
  /**
   * Static, so the cycles of every detector instance run one at a time.
   */
  public static final Object LOCK = new Object();
  /**
   * if detect paused
   */
  public AtomicBoolean paused;
  /**
   * detect listener
   */
  public ArrayList listeners;
  public Object listenerLock;
  /**
   * available channels
   */
  public ArrayList channels;
  /**
   * Guards channels in getActiveChannels, updateChannel, removeChannel and onStopChecked;
   * findChannel takes no lock itself.
   */
  public Object channelLock;
  /**
   * active channels
   */
  public ArrayList activeChannels;
  /**
   * is busy the vci
   */
  public AtomicBoolean busy;
  /**
   * Cycles since the last tty attempt; reset to 0 on start.
   */
  public AtomicInteger ttyCounter;
  public Context context;
  /**
   * Set only when a cycle finds detection stopped or paused with a request pending.
   */
  public AtomicBoolean ttyRequested;
  /**
   * True while detectTtyOnce or connectUsb is creating a channel; cycles skip bluetooth and ble
   * while it is set, and connectUsb refuses to start a second request.
   */
  public AtomicBoolean requestPending;
  /**
   * Bit flags: 1 tty, 2 bluetooth, 4 ble; starts at 0, so cycles try nothing until addDetectMask
   * sets bits, and connectUsb does not consult it.
   */
  public int detectMask;
  public AclReceiver btReceiver;
  /**
   * Consecutive bluetooth misses; picks the 5 s or 20 s retry delay and resets on a hit or on
   * start.
   */
  public AtomicInteger btFailCount;

  public static interface DetectListener {
    /**
     * Both callbacks get the live channels list itself, holding every type, not only the one that
     * changed.
     */
    abstract void onChannelAdded(int channelType, List<Channel> channels);

    abstract void onChannelRemoved(int channelType, List<Channel> channels);
  }

  public VciDetector(Context context) {
    super("VCIDetector");
    this.context = context;
    this.detectMask = 0;
    this.connectionCharacters = new HashMap();
    this.paused = new AtomicBoolean(false);
    this.listeners = new ArrayList();
    this.listenerLock = new Object();
    this.channels = new ArrayList();
    this.channelLock = new Object();
    this.activeChannels = new ArrayList();
    this.busy = new AtomicBoolean(false);
    this.ttyCounter = new AtomicInteger(0);
    this.ttyRequested = new AtomicBoolean(false);
    this.requestPending = new AtomicBoolean(false);
    this.btFailCount = new AtomicInteger(0);
  }

  /**
   * Returns the first channel whose type matches, or null.
   */
  public final Channel findChannel(int type) {
    Channel last = null;
    Channel mine = null;
    for (int i = 0; i < channels.size(); i++) {
      last = (Channel) channels.get(i);
      if (last.type == type) {
        mine = last;
        break;
      }
    }
    return mine;
  }

  /**
   * One shared list is cleared and refilled on each call and returned to every caller, so a result
   * changes when anyone calls this again.
   */
  public final List<Channel> getActiveChannels() {
    synchronized (this.channelLock) {
      activeChannels.clear();
      if (channels.size() > 0) {
        for (Channel channel : (ArrayList<Channel>) channels) {
          if (channel.isOpen()) {
            activeChannels.add(channel);
          }
        }
      }
    }
    return activeChannels;
  }

  /** Detection runs only while the detector is started. */
  public final boolean isDetectionEnabled() {
    return super.isStarted();
  }

  /** Waits for a running detect cycle to end before a one-off bluetooth detect. */
  public final void prepareBluetoothDetection() {
    waitForDetectingComplete();
  }

  public final boolean canDetectBluetooth() {
    return hasBtDetect();
  }

  public final Channel createBluetoothChannel() {
    return createBtChannel();
  }

  public final void detect(Channel channel, int type) {
    updateChannel(channel, type);
  }

  public final void startDetection(int delayMillis) {
    detectDelayed(delayMillis);
  }

  public final void suspendDetection() {
    pauseDetect();
  }

  public final void resumeDetection() {
    resumeDetect();
  }

  /**
   * Detects again at once, e.g. once the bluetooth permissions are granted.
   */
  public final void refreshConnection() {
    detectDelayed(0);
  }

  /**
   * Drops the bluetooth channel (the chosen device changed) and detects again.
   */
  public final void resetConnection() {
    Channel bt;
    synchronized (this.channelLock) {
      bt = findChannel(2);
    }
    // removeChannel closes the bluetooth entry if open, and its removal is announced before the
    // new detect.
    if (bt != null) {
      removeChannel(bt);
      notifyChannelRemoved(2);
    }
    detectDelayed(0);
  }

  /** The open channels, as getActiveChannels gives them. */
  public final List<Channel> getChannels() {
    return getActiveChannels();
  }

  public final List<Channel> getOpenChannels() {
    return getActiveChannels();
  }

  public final boolean hasBtDetect() {
    return (detectMask & 2) == 2;
  }

  @Override
  public final void onStartChecked() throws Exception {
    // The receiver is registered only if bit 2 is set at start time; adding the bit later does not
    // register one.
    super.onStartChecked();
    ttyCounter.set(0);
    paused.set(false);
    btFailCount.set(0);
    if (this.hasBtDetect()) {
      btReceiver = new AclReceiver();
      IntentFilter aclFilter = new IntentFilter();
      aclFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      context.registerReceiver(btReceiver, aclFilter);
    }
  }

  public final Channel detectTtyOnce() {
    // Raised while the channel is created so a concurrent cycle skips bluetooth and ble; this path
    // does not take LOCK, and the flag is cleared before updateChannel.
    requestPending.set(true);
    String label = (String) connectionCharacters.get(1);
    Channel ch = createTtyChannel();
    requestPending.set(false);
    updateChannel(ch, 1);
    return ch;
  }

  /**
   * Pauses detect device;
   */
  public final void pauseDetect() {
    // Before start this does nothing, and onStartChecked clears paused anyway, so a pause cannot
    // be set ahead of a start.
    if (!super.isStarted()) {
      return;
    }
    paused.set(true);
  }

  public final boolean scheduleDetect(int delayMillis) {
    try {
      Handler handler = super.getHandlerOrNull();
      // No handler means nothing is posted and false is returned.
      if (handler == null) {
        return false;
      }
      if (delayMillis < 0) delayMillis = 0;
      // processMessage ignores the message code, so each posted message runs one full cycle, and
      // messages queued close together each run.
      return handler.sendEmptyMessageDelayed(1987, delayMillis);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Resume detect device;
   */
  public final void resumeDetect() {
    // Clears paused and posts one cycle 1 s later, without the busy check detectDelayed makes.
    if (!super.isStarted()) {
      return;
    }
    paused.set(false);
    // start detect from now
    scheduleDetect(1000);
  }

  @Override
  public final void onStopChecked() {
    super.onStopChecked();

    // Each close notifies that channel's own listeners, but DetectListeners hear nothing of the
    // cleared list.
    synchronized (channelLock) {
      Iterator iterator = channels.iterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
        Channel channel = (Channel) o;
        if (channel != null) channel.close();
      }
      channels.clear();
    }
    // Unregisters only if bit 2 is still set and a receiver was made.
    if (this.hasBtDetect() && btReceiver != null) {
      context.unregisterReceiver(btReceiver);
    }
  }

  public final void detectDelayed(int delayMillis) {
    if (delayMillis < 0) delayMillis = 0;
    // 延迟检测开始时会设置这个标记,主动请求检测会跳过
    if (delayMillis == 0 && busy.get()) {
      return;
    }
    if (!super.isStarted()) {
      return;
    }
    if (paused.get()) return;
    scheduleDetect(delayMillis);
  }

  public final void addListener(DetectListener listener) {
    synchronized (listenerLock) {
      if (!listeners.contains(listener)) listeners.add(listener);
    }
  }

  public final void addDetectMask(int detectMask) {
    // Bits are only ever added here; nothing in this class clears them.
    this.detectMask |= detectMask;
  }

  public final void onBtAclConnected() {
    if (!super.isStarted()) {
      return;
    }
    if (paused.get()) return;

    Log.d("VCIDetector", "system detect bt available,detect it if vci...");
    // The receiver's thread then waits up to 1.5 s for a cycle to begin.
    startDetectImmediately();
  }

  @Override
  public final void processMessage(Message msg) {
    synchronized (LOCK) {
      // busy stays true until the three detects finish; the start and wait methods and
      // detectDelayed read it.
      busy.set(true);
      if (super.isStarted() && !paused.get()) {
        // tty is detected on every fifth cycle
        if ((detectMask & 1) == 1) {
          // Trace from 0: five cycles raise the counter to 5, the sixth finds it at 5, detects and
          // resets, so tty runs once every six cycles.
          if (ttyCounter.get() >= 5) {
            Log.d("VCIDetector", "do tty vci detect...");
            ttyCounter.set(0);
            String label = (String) connectionCharacters.get(1);
            updateChannel(createTtyChannel(), 1);
            Log.d("VCIDetector", "do tty vci detect end...");
          } else {
            ttyCounter.incrementAndGet();
          }
        }
      } else if (requestPending.get()) {
        // a request is waiting, mark it as a tty request
        requestPending.set(false);
        ttyRequested.set(true);
      }

      // Bluetooth is tried on every cycle, independent of the tty counter.
      boolean doBt = (super.isStarted() && !paused.get() && hasBtDetect());
      boolean hasBtChannel = false;
      if (doBt) {
        if (!requestPending.get()) {
          Log.d("VCIDetector", "do bt vci detect...");
          String label = (String) connectionCharacters.get(2);
          final Channel ch = createBtChannel();
          updateChannel(ch, 2);
          // Counts as a hit whenever a channel was created, even if updateChannel kept an older
          // open entry instead.
          hasBtChannel = (ch != null);
          Log.d("VCIDetector", "do bt vci detect end...");
        } else {
          Log.d("VCIDetector", "there is a tty detect request,bt detect delayed.");
        }
      }

      boolean doBle = (super.isStarted() && !paused.get() && ((detectMask & 4) == 4));
      if (doBle) {
        if (!requestPending.get()) {
          Log.d("VCIDetector", "do ble vci detect...");
          String label = (String) connectionCharacters.get(4);

          // This needs the object to be an app.bluetooth2.VciDetector, or the cast throws. When ble runs,
          // hasBtChannel ends up holding the ble result.
          final Channel ch = ((app.bluetooth2.VciDetector) this).createBtChannel();
          updateChannel(ch, 4);
          hasBtChannel = (ch != null);

          Log.d("VCIDetector", "do bt vci detect end...");
        } else {
          Log.d("VCIDetector", "there is a tty detect request,bt detect delayed.");
        }
      }

      // Cleared before rescheduling, so a zero-delay request from this point on is accepted again.
      busy.set(false);

      // With bit 2 unset no next cycle is posted here, so tty and ble detection then depend on
      // outside calls to schedule cycles.
      if (super.isStarted() && !paused.get() && hasBtDetect()) {
        // if bt channel not available yet,try it continue
        if (hasBtChannel) {
          Log.d("VCIDetector", "bt vci available.");
          btFailCount.set(0);
        } else {
          Log.d("VCIDetector", "bt vci not available.");
          btFailCount.incrementAndGet();
          // Example: misses one and two retry after 5 s, the third and later after 20 s; one hit
          // resets the count to 0.
          if (btFailCount.get() < 3) {
            Log.d("VCIDetector", "continue detect.");
            scheduleDetect(5000);
          } else {
            // 失败3次后,每20s检测一次
            Log.d("VCIDetector", "no bt vci found after detect 3 times,detection will continue after 20s.");
            scheduleDetect(20 * 1000);
          }
        }
      }
    }
  }

  public abstract Channel createTtyChannel();

  /**
   * create and prepare a COM/USB Channel
   *
   * @return usb/tty channel
   */
  public final Channel connectUsb(boolean activate) {
    if (requestPending.get()) {
      // Returns null without touching channels while another request is pending.
      return null;
    }
    requestPending.set(true);
    String label = (String) connectionCharacters.get(8);
    app.bluetooth2.VciDetector detector = (app.bluetooth2.VciDetector) this;
    UsbDevice device = UsbDeviceManager.Holder.INSTANCE.getUsbDevice();
    Channel ch = null;
    if (device == null) {
      Log.e("---->", ">>>>>>>>> The usb not connected  ");
    } else if (VciUsbFilter.matchesFirstVciId(device) || VciUsbFilter.matchesSecondVciId(device)) {
      // reuse the known usb channel or create a new one
      detector.usbChannel = (UsbVciChannel) findChannel(8);
      // The stored type-8 entry must be a UsbVciChannel for the cast to succeed.
      if (detector.usbChannel == null) {
        detector.usbChannel = new UsbVciChannel(detector.context);
      }
      // The detector is registered as listener each time; Channel.addListener ignores repeats.
      detector.usbChannel.addListener(detector);
      if (!detector.usbChannel.isOpen()) {
        Channel usbChannel = detector.usbChannel;
        if (activate) {
          if (usbChannel.open()) {
            ch = detector.usbChannel;
          } else {
            // A failed open leaves ch null, so updateChannel below drops any stored usb entry.
            detector.usbChannel = null;
          }
        } else {
          // mark as open without connecting
          usbChannel.open.set(true);
          // Unlike open(), listeners get no onOpened notice here.
          MyExport.setComm(3);
          ch = detector.usbChannel;
        }
      } else {
        MyExport.setComm(3);
        ch = detector.usbChannel;
      }
    } else {
      Log.e("LegacyVCIDetector", "ERROR:detect usb, usb is not vci device...");
    }
    // Every branch ends here, so a missing or non-matching device passes null and removes any
    // stored usb channel.
    requestPending.set(false);
    updateChannel(ch, 8);
    return ch;
  }

  public final synchronized Channel detectBtOnce() {
    // Synchronized on this object rather than LOCK; it waits for any running cycle, then returns
    // the created channel even when updateChannel keeps an older open one, or null when stopped or
    // bit 2 is unset.
    if (!super.isStarted()) return null;
    Log.d("VCIDetector", "start detect bt once...");
    waitForDetectingComplete();
    if (hasBtDetect()) {
      Log.d("VCIDetector", "do bt vci detect for once request...");
      String label = (String) connectionCharacters.get(2);
      final Channel ch = createBtChannel();
      updateChannel(ch, 2);
      return ch;
    }
    return null;
  }

  public abstract Channel createBtChannel();

  /**
   * Posts a zero-delay cycle only when idle, started and unpaused, then blocks the caller,
   * spinning until a cycle sets busy or 1500 ms pass; if nothing was posted and no other cycle
   * starts, it spins the full 1.5 s.
   */
  public final void startDetect() {
    if (busy.get()) {
      return;
    }
    if (busy.get()) {
      Log.e("VCIDetector", "startDetect>>>>>>>>>>>>>>>busy=" + busy.get());
    } else if (!super.isStarted() || paused.get()) {
      Log.e("VCIDetector", "startDetect>>>>>>>>>>>>>>>isRunning=" + super.isStarted() + ",paused=" + paused.get());
    } else {
      scheduleDetect(0);
    }
    Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");

    long startTime = System.currentTimeMillis();
    while (true) {
      if (busy.get()) {
        break;
      }
      if ((System.currentTimeMillis() - startTime) >= 1500) {
        break;
      }
    }
    Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
  }

  /**
   * After posting, this waits until some cycle sets busy or 1.5 s pass.
   */
  @Deprecated
  public final void startDetectImmediately() {
    if (busy.get()) {
      return;
    }
    // detectDelayed may post nothing when stopped or paused; the wait below then lasts the full
    // 1.5 s unless another cycle starts.
    detectDelayed(0);
    Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>> startDetectImmediately");
    long startTime = System.currentTimeMillis();
    while (true) {
      if (busy.get()) {
        break;
      }
      if ((System.currentTimeMillis() - startTime) >= 1500) {
        break;
      }
    }
    Log.d("VCIDetector", ">>>>>>>>>>>>>>>>>>>>>>>>  end startDetectImmediately");
  }

  public final void notifyChannelRemoved(int type) {
    synchronized (listenerLock) {
      if (listeners.size() > 0) {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
          Object o = iterator.next();
          DetectListener listener = (DetectListener) o;
          try {
            // Listeners get the list as it is after the removal.
            listener.onChannelRemoved(type, channels);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Spins with no time limit until busy is false. It returns at once when no cycle is
   * running.
   */
  public final void waitForDetectingComplete() {
    Log.e("VCIDetector", ">>>>>>>>>>>>>>start waitForDetectingComplete.................");
    while (true) {
      if (!busy.get()) break;
    }

    Log.e("VCIDetector", ">>>>>>>>>>>>>>end waitForDetectingComplete.................");
  }

  /**
   * Reconciles one type: a stored closed entry is removed first; then a non-null new channel is
   * added only if no entry of that type remains, while null removes any remaining entry. Example:
   * a stored open bluetooth channel plus a new one keeps the stored one with no notice; a stored
   * open one plus null removes it without closing it.
   */
  public final void updateChannel(Channel newChannel, int currentType) {
    Channel last = null;
    boolean found = false;
    synchronized (channelLock) {
      last = findChannel(currentType);
      if (last != null) {
        if (!last.isOpen()) {
          Log.d("VCIDetector", "vci channel " + last.label + " is closed,it will be removed.");
          channels.remove(last);
          // Listeners are called with channelLock held; listenerLock is always taken inside
          // channelLock here.
          notifyChannelRemoved(currentType);
        }
      }

      if (newChannel != null) {
        last = findChannel(currentType);
        if (last == null) {
          Log.d("VCIDetector", "vci channel " + newChannel.label + " is prepared,it will be added.");
          channels.add(newChannel);
          // notify outside
          synchronized (listenerLock) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
              Object o = iterator.next();
              DetectListener listener = (DetectListener) o;
              try {
                listener.onChannelAdded(currentType, channels);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      } else {
        last = findChannel(currentType);
        if (last != null) {
          Log.d("VCIDetector", "vci channel is closed,it will be removed.");
          // remove exists
          Iterator itr = channels.iterator();
          // Finds the same first match findChannel returned.
          while (itr.hasNext()) {
            Object o = itr.next();
            Channel txxx = (Channel) o;
            if (txxx.type == currentType) {
              found = true;
              last = txxx;
              break;
            }
          }
          if (found && last != null) {
            channels.remove(last);
          }
          notifyChannelRemoved(currentType);
        }
      }
    }
  }

  public final void removeChannel(Channel ch) {
    // Closes outside channelLock and tells no DetectListener; callers such as resetConnection
    // announce the removal.
    if (ch.isOpen()) ch.close();
    synchronized (this.channelLock) {
      channels.remove(ch);
    }
  }

  public final class AclReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only ACL-connected broadcasts act; any other action falls through unhandled.
      switch (action) {
        case BluetoothDevice.ACTION_ACL_CONNECTED:
          VciDetector.this.onBtAclConnected();
          break;
      }
    }
  }
}
