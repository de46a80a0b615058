/*
 * Turns storage and USB broadcasts into calls on a copy installer. A media mount starts detection
 * at the mounted URI, and a media unmount clears the busy state. A device attach sets busy, sends
 * a fixed custom broadcast and, for mass-storage devices, schedules a delayed handler message. A
 * device detach sets the stopped flag, fails any running copy and clears busy. Every branch casts
 * the listener to UsbCopyInstaller, so it must be one; with a null listener every branch does
 * nothing beyond logging.
 */
package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import app.diag.UsbCopyInstaller;

public final class UsbCopyReceiver extends BroadcastReceiver {

    public CopyListener listener;

    /**
     * The listener may be null, in which case each broadcast is at most logged.
     */
    public UsbCopyReceiver(CopyListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // The mounted volume's URI is what startDetect receives.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            final Uri uri = intent.getData();
            Log.d("CopyInstaller", "postMediaMounted:" + uri.toString());
            if (null != listener) {
                ((UsbCopyInstaller) listener).startDetect(uri);
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            intent.getData();
            if (null != listener) {
                ((UsbCopyInstaller) listener).setBusyState(false);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (null != listener){
                ((UsbCopyInstaller) listener).setBusyState(true);
                Log.d("CopyInstaller","usb device attached!");
                Intent killProcess = new Intent();
                killProcess.setAction("com.draronex.action.KILLESFP");
                ((UsbCopyInstaller) listener).context.sendBroadcast(killProcess);
                // Only the first interface is examined. For the mass-storage class, message 2 goes
                // to the installer's handler after 4000 ms.
                if (device.getInterfaceCount() > 0) {

                    final UsbInterface usbInterface = device.getInterface(0);
                    Log.d("CopyInstaller", device.getDeviceName() + ":" + usbInterface.getInterfaceClass());
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        try {
                            Log.d("CopyInstaller", "usb device is u disk!");
                            // check the u disk after a short delay
                            Handler handler = ((UsbCopyInstaller) listener).getHandler();
                            handler.sendMessageDelayed(handler.obtainMessage(2), 4000L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (null != listener) {
                //u disk has been pull out,make it stop continue copy files
                ((UsbCopyInstaller) listener).stopped = true;

                // stopped is set on every detach. Only when copying is true is a failure reported,
                // with error code -1 and action COPY_DETACHED_STOP, after which copying is reset.
                if (((UsbCopyInstaller) listener).copying.get()) {
                    final UsbCopyInstaller.CopyResult result = new UsbCopyInstaller.CopyResult();
                    result.errorCode = -1;
                    result.action = "COPY_DETACHED_STOP";
                    ((UsbCopyInstaller) listener).notifyListener(result);
                    ((UsbCopyInstaller) listener).copying.set(false);
                }
                // Also without a copy: the attach set it busy, and no unmount follows a device
                // that was no storage.
                ((UsbCopyInstaller) listener).setBusyState(false);
            }
        }
    }

    /**
     * Empty type; the receiver relies on the object being a UsbCopyInstaller, not on this
     * interface.
     */
    public interface CopyListener {
    }
}
