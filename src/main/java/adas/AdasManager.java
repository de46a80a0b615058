/*
 * Keeps the locally cached ADAS profile in step with the cloud's record of parts bound to this
 * pad. fetchProfile returns the cached profile at once and, unless a query is already pending,
 * posts a query message to the worker thread. processMessage makes the cloud call there, then
 * clears, activates or creates the cached profile, and resets queryInProgress so that a later
 * fetch can post again. saveProfile encrypts the profile into a file and sets
 * ProfileStore.adasProfile only when the write succeeds, so the value fetchProfile returns usually
 * reflects the state from before the query it has just posted.
 */
package adas;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdasQueryStateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.LoginState;
import com.draronex.settings.ProfileStore;

import diagnosis.paths.ProfilePaths;
import app.archive.FileUtils;
import pinyin.CryptoUtils;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdasManager extends WorkerMachine {
    /**
     * Set true just before a query message is posted and false at the end of the query branch, so
     * a pending query blocks further posts from fetchProfile.
     */
    public AtomicBoolean queryInProgress = new AtomicBoolean(false);
    public LoginState settings;

    @Override
    public final void processMessage(Message message) {
        boolean matched;
        // Message 0 is the only kind handled; its obj is the AdasQueryStateParameter built by
        // fetchProfile.
        if (message.what == 0) {
            AdasQueryStateParameter adasQueryStateParameter = (AdasQueryStateParameter) message.obj;
            OperatingResult bindPart = new NetPadCloudAuthService(this.settings.profile.getServerSettings().getCloudPadServiceUri()).getBindPart(adasQueryStateParameter);
            if (bindPart != null) {
                // A 404 reply means the cloud has no binding, so the local profile is dropped; a
                // null reply leaves it untouched.
                if (404 == bindPart.ErrorCode) {
                    this.settings.profile.clearAdasProfile();
                } else if (bindPart.ErrorCode == 0 && bindPart.Result != null && ((AdasQueryStateServiceResult) bindPart.Result).PadSerialNo != null && ((AdasQueryStateServiceResult) bindPart.Result).Parts != null && !((AdasQueryStateServiceResult) bindPart.Result).Parts.isEmpty()) {
                    // A binding registered to another pad's serial is only logged, and the cache
                    // is kept.
                    if (!TextUtils.equals(((AdasQueryStateServiceResult) bindPart.Result).PadSerialNo, this.settings.profile.getDeviceSettings().getSerialNo())) {
                        Log.d("AdasManager", "the register adas's pad serial number is not equal to the current pad serial number");
                    } else {
                        AdasProfile profile = this.settings.profile.getAdasProfile();
                        if (profile != null) {
                            // Linear search for a part whose serial equals the cached profile's
                            // serial; matched ends false if none does.
                            Iterator iterator = ((AdasQueryStateServiceResult) bindPart.Result).Parts.iterator();
                            while (true) {
                                if (!iterator.hasNext()) {
                                    matched = false;
                                    break;
                                } else if (TextUtils.equals(((AdasQueryStateServiceResult.AdasData) iterator.next()).PartSerialNo, profile.getSerialNo())) {
                                    matched = true;
                                    break;
                                }
                            }
                            // Even when a part matches, the cached pad serial must equal the
                            // reply's; e.g. cached device serial A, reply pad serial B, part found
                            // → matched becomes false → profile cleared.
                            if (!TextUtils.equals(((AdasQueryStateServiceResult) bindPart.Result).PadSerialNo, profile.getDeviceSerialNo())) {
                                Log.d("AdasManager", "the register adas's serial number is not equal to the cache serial number,may be the data has modify by other!!!");
                                matched = false;
                            }
                            if (!matched) {
                                Log.d("AdasManager", "the adas's information is not valid");
                                this.settings.profile.clearAdasProfile();
                            } else if (!profile.isActivate()) {
                                profile.setActivate(true);
                                saveProfile(profile);
                            }
                        } else {
                            // With no local profile, one is built from the first listed part only,
                            // with an empty activation code, and marked active.
                            AdasProfile adasProfile = new AdasProfile();
                            AdasQueryStateServiceResult.AdasData adasData = ((AdasQueryStateServiceResult) bindPart.Result).Parts.get(0);
                            adasProfile.setDeviceSerialNo(((AdasQueryStateServiceResult) bindPart.Result).PadSerialNo);
                            adasProfile.setSerialNo(adasData.PartSerialNo);
                            adasProfile.setDatetime(adasData.BindDateTime);
                            adasProfile.setActivateCode("");
                            adasProfile.setActivate(true);
                            saveProfile(adasProfile);
                        }
                    }
                }
            }
            // Reached on every message-0 path, including 404 and mismatches, so fetchProfile can
            // post the next query.
            this.queryInProgress.set(false);
        }
    }

    public AdasManager(LoginState loginState) {
        super("AdasManager$1");
        this.settings = loginState;
    }

    /**
     * Starts the worker if needed, builds a query from session ID, culture and pad serial, posts
     * it with a 10 ms delay, and returns the cached profile as it stands. If the handler is null
     * or building the parameter throws, nothing is posted and queryInProgress stays false.
     */
    public final AdasProfile fetchProfile() {
        if (!this.queryInProgress.get()) {
            if (!isStarted()) {
                startAndReport();
            }
            Handler handlerOrNull = getHandlerOrNull();
            if (handlerOrNull != null) {
                try {
                    AdasQueryStateParameter adasQueryStateParameter = new AdasQueryStateParameter();
                    adasQueryStateParameter.SessionID = this.settings.loginResult.SessionID;
                    adasQueryStateParameter.CultureInfo = this.settings.profile.getDeviceSettings().getCulture();
                    adasQueryStateParameter.PadSerialNo = this.settings.profile.getDeviceSettings().getSerialNo();
                    // Set before posting, so a second fetch made while this query is queued does
                    // not add a duplicate.
                    this.queryInProgress.set(true);
                    Message obtainMessage = handlerOrNull.obtainMessage(0);
                    obtainMessage.obj = adasQueryStateParameter;
                    handlerOrNull.sendMessageDelayed(obtainMessage, 10);
                } catch (Exception unused) {
                }
            }
        }
        return this.settings.profile.getAdasProfile();
    }

    /**
     * Holds the ProfileStore class lock for the whole write. The cached profile is replaced only
     * if encryption gives non-empty text and the write succeeds; any exception is swallowed and
     * the previous profile stays in place.
     */
    public final void saveProfile(AdasProfile adasProfile) {
        String adasJsonPath;
        Objects.requireNonNull(this.settings.profile);
        synchronized (ProfileStore.class) {
            try {
                adasJsonPath = ProfilePaths.getAdasJsonPath(ProfileStore.context);
                String encrypted = CryptoUtils.encrypt(adasProfile.toString());
                if (!TextUtils.isEmpty(encrypted) && FileUtils.writeString(adasJsonPath, encrypted, false, "UTF-8")) {
                    ProfileStore.adasProfile = adasProfile;
                }
            } catch (Exception unused) {
            }
        }
    }
}
