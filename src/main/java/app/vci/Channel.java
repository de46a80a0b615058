/*
 * Base for long-lived links: open() atomically claims the open flag, runs the subclass's
 * connect(), then tells listeners; close() clears the flag once, runs onClose() and tells
 * listeners of the closure. Listeners sit in a list guarded by lock; notifyOpened calls them while
 * holding it, notifyClosed calls a copy outside it.
 */
package app.vci;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents an long-term established communication channel
 */
public abstract class Channel implements Activatable {

  public AtomicBoolean open = new AtomicBoolean(false);
  public Context context;
  /**
   * Defaults to 64; VciDetector finds and replaces channels by this value.
   */
  public int type = 64;
  public ArrayList listeners;
  public Object lock;

  public String label;

  public Channel(Context c) {
    context = c;
    listeners = new ArrayList();
    lock = new Object();
  }

  public abstract void onClose();

  /**
   * if the channel available for communicate,then it is opened.
   * otherwise,it is not opened. - failed to connect to remote peer. -
   * connect with remote but handshake failed. - ....
   */
  public abstract void connect() throws Exception;

  @Override
  public abstract void activate();

  /**
   * Opens this channel by connecting it.
   *
   * @return true if the channel was already open or the connection succeeded
   */
  public final boolean open() {
    // if the channel is open,then return true
    if (!open.compareAndSet(false, true)) return true;
    open.set(true);
    try {
      // The flag is already true while connect runs, so isOpen reports true and a second open()
      // returns true at once; if connect throws, the flag goes back to false and no listener hears
      // of it.
      connect();
      Date now = new Date();
      notifyOpened();
      return true;
    } catch (Exception e) {
      open.set(false);
    }
    return false;
  }

  public final void close() {
    // Only the caller that flips true to false runs onClose and the notices, so a second close
    // does nothing.
    if (open.compareAndSet(true, false)) {
      open.set(false);
      try {
        onClose();
      } catch (Exception e) {
      } finally {
        // In finally, so listeners still hear of the closure when onClose throws; the error passed
        // is null.
        notifyClosed(null);
      }
    }
  }

  public final void disconnect() {
    close();
  }

  public final boolean isOpen() {
    return open.get();
  }

  public boolean isAvailable(boolean forceRetry) {
    return isOpen();
  }

  public final void addListener(ChannelListener l) {
    synchronized (lock) {
      if (!listeners.contains(l)) listeners.add(l);
    }
  }

  public final void removeListener(ChannelListener l) {
    synchronized (lock) {
      if (listeners.contains(l)) listeners.remove(l);
    }
  }

  public final void notifyOpened() {
    synchronized (lock) {
      Iterator<ChannelListener> iterator = listeners.iterator();
      while (iterator.hasNext()) {
        ChannelListener listener = iterator.next();
        if (listener != null) {
          try {
            // A listener that throws is printed and skipped, so the rest still run.
            listener.onOpened(this);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public final void markClosed() {
    // Clears the flag without onClose or notices; a later close() then finds it false and does
    // nothing.
    open.set(false);
  }

  public final void notifyClosed(Exception e) {
    ArrayList listenersCopy = new ArrayList();
    synchronized (lock) {
      // Copied under lock so the callbacks run without holding it.
      listenersCopy.addAll(listeners);
    }

    Iterator iterator = listenersCopy.iterator();
    while (iterator.hasNext()) {
      Object o = iterator.next();
      ChannelListener listener = (ChannelListener) o;
      if (listener != null) {
        try {
          ChannelSelector.ErrorInfo error = new ChannelSelector.ErrorInfo();
          error.error = e;
          listener.onClosed(this, error);
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    }
    listenersCopy.clear();
  }

}
