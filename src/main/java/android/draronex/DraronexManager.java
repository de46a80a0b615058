/*
 * Forwards each call unchanged to the IxtoolService passed to the constructor, adding only fixed
 * arguments for reboot and shutdown, and exposes the service's setEthstate under the name
 * setEthdhcp. The service reference is the only state read, and every method lets the service's
 * RemoteException propagate to the caller.
 */
package android.draronex;

import android.content.Context;
import android.os.RemoteException;

public class DraronexManager {
    private Context mContext;
    private IxtoolService itlSerivce;

    /**
     * Every method dereferences the stored service, so passing null here only fails later, with a
     * NullPointerException on the first call.
     */
    public DraronexManager( Context context, IxtoolService service) {
        itlSerivce = service;
    }

    public void closeLed(String ledName) throws RemoteException {
        itlSerivce.closeLed(ledName);
    }

    public void openLed(String ledName) throws RemoteException {
        itlSerivce.openLed(ledName);
    }

    public void reboot() throws RemoteException {
        // The reason string is fixed to "reboot", so callers cannot supply their own.
        itlSerivce.reboot("reboot");
    }

    public void setDoIPaddress(String ip , String netmask, String dns, String gw) throws RemoteException {
        itlSerivce.setDoIPaddress(ip, netmask, dns, gw);
    }

    public void setEthdhcp() throws RemoteException {
        // Delegates to the argument-less setEthstate transaction; nothing is sent besides the
        // interface token.
        itlSerivce.setEthstate( );
    }

    public boolean setEthon(String ip) throws RemoteException {
        return itlSerivce.setEthon(ip);
    }

    public void setPelvadex(String ssid, String psk) throws RemoteException {
        itlSerivce.setPelvadex(ssid, psk);
    }

    public void setHostapdoff() throws RemoteException {
        itlSerivce.setHostapdoff();
    }

    public void setHostapdon() throws RemoteException {
        itlSerivce.setHostapdon();
    }

    public void setIPaddress(String ip, String mask, String gw, String dns,String iface) throws RemoteException {
        itlSerivce.setIPaddress(ip,mask,gw,dns,iface);
    }

    public void shutdown() throws RemoteException {
        // Always sends confirm=false, reason "shutdown" and wait=false; callers have no way to
        // change these three values.
        itlSerivce.shutdown(false,"shutdown",false);
    }

    public void writeLed(int ledNumber, int brightness) throws RemoteException {
        itlSerivce.writeLed(ledNumber,brightness);
    }
}
