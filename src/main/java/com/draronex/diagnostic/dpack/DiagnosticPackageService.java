/*
 * Android service that reads the stored user culture when constructed, keeping en-US when no
 * non-empty culture is saved. On onCreate it builds a DiagnosticPackageServiceImpl with that
 * culture and the inherited registry and factories. On onDestroy it stops that implementation's
 * package installer and releases the implementation.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.draronex.diagnostic.common.AIDLService;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ProfileStore;

import appcontext.AppContextHolder;

public class DiagnosticPackageService extends AIDLService {

    public String culture = "en-US";
    public DiagnosticPackageServiceImpl serviceImpl;

    public DiagnosticPackageService() {
        ApplicationProfile profile = ProfileStore.load(AppContextHolder.getContext(), true);
        if( profile != null && profile.getUserProfile() != null &&
                ! TextUtils.isEmpty(profile.getUserProfile().getCulture()) ){
            this.culture = profile.getUserProfile().getCulture();
        }
        enabled = true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Only the first onCreate builds the implementation, and that object also becomes
        // impl.
        if( serviceImpl == null ){
            serviceImpl = new DiagnosticPackageServiceImpl(this, culture, clientSessionRegistry, serviceClientFactory, handlerFactory);
            impl = serviceImpl;
        }
    }

    @Override
    public final void onDestroy() {
        // If onDestroy runs with serviceImpl still null, the exception is caught and printed, so
        // super.onDestroy is still reached.
        try{
            serviceImpl.getPackageInstaller().stop();
        }catch (Exception exp){
            exp.printStackTrace();
        }
        // Clearing the reference means a later onCreate on this instance builds a new
        // implementation.
        serviceImpl = null;
        super.onDestroy();
    }


}
