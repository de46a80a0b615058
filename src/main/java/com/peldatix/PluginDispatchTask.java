package com.peldatix;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.connection.ConnectionInfo;
import appcontext.AppContextHolder;
import app.datastream4.SelectedDataStreamFragment;
import app.plugin.SettingsHolder;
import app.plugin.StartPage;
import app.plugin.StartPageListener;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.diagnostic.common.AppHelper;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.common.PreferenceStore;
import com.draronex.settings.LoginState;

/**
 * Runs one of three actions chosen by kind. Kind 1 expects a StartPage target, kind 0 a
 * DiagnosticApplicationPlugin, and any other value a SelectedDataStreamFragment. A target of the wrong
 * type throws ClassCastException.
 */
public final class PluginDispatchTask implements Runnable {

    public final int kind;

    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                StartPage startPage = (StartPage) target;
                // The used-channel check runs only on an activated smart Bluetooth device whose
                // channel flag is unset. Every other device refreshes the VCI bins directly.
                if(AppHelper.isSmartBtDevice() && DeviceCompat.isActivated(AppContextHolder.getContext()) && !DeviceCompat.isChannelFlagSet()){
                    // The controller is built once per StartPage and reused on later runs.
                    if (startPage.dialogController == null) {
                        startPage.dialogController =new SettingsHolder(startPage.application.settingsProfile, new StartPageListener(startPage));
                    }
                    SettingsHolder controller = startPage.dialogController;
                    ConnectionInfo channel = DeviceCompat.getUsedChannel();
                    if (channel != null) {
                        Log.i("UsedChannelChecker", "check used channel start: " + channel.isFromCache + "|" + channel.name + "|" + channel.host);
                        // 缓存的通道无需向云端校验
                        if (channel.isFromCache) {
                            // With no listener, the cached channel returns without refreshing the
                            // bins.
                            if (controller.listener != null) {
                                ((StartPageListener) controller.listener).startPage.updateVciBins();
                            }
                            return;
                        }
                    } else {
                        Log.i("UsedChannelChecker", "check used channel start. (Channel Empty)");
                    }
                    LoginState loginState = controller.loginState;
                    // When not logged in, the cloud calls are skipped and control falls through to
                    // the refresh below.
                    if (loginState != null && loginState.connected) {
                        OperatingResult result = new NetPadCloudAuthService(controller.loginState.provider.getConfig()
                                .getCloudPadServiceUri()).checkUsedChannel();
                        if (result == null) {
                            Log.i("UsedChannelChecker", "check used channel fail. (Result empty)");
                        } else if (!result.isSuccess()) {
                            Log.i("UsedChannelChecker", "check used channel fail. Error: " + result.ErrorCode);
                        } else if (result.Result == null) {
                            Log.i("UsedChannelChecker", "check used channel fail. (Data empty)");
                        } else {
                            Log.i("UsedChannelChecker", ((CheckUsedChannelResult) result.Result).isNeedChange()
                                    ? "check used channel success. (Need change to " + ((CheckUsedChannelResult) result.Result).getTargetChannelName() + ")"
                                    : "check used channel success. (No need change)");
                            // Stays false unless the change and the acknowledgement both report
                            // IsOK.
                            boolean changed = false;
                            // 需要切换时：切换通道并确认
                            if (((CheckUsedChannelResult) result.Result).isNeedChange()) {
                                String targetChannelName = ((CheckUsedChannelResult) result.Result).getTargetChannelName();
                                // Looks up the host with "" as the default, so an unknown channel
                                // name sends an empty host.
                                String host = DeviceCompat.getChannelHost(targetChannelName, "");
                                OperatingResult changeResult = new NetPadCloudAuthService(controller.loginState.provider.getConfig()
                                        .getCloudPadServiceUri()).changeUsedChannel(host, targetChannelName);
                                if (changeResult == null) {
                                    Log.i("UsedChannelChecker", "change used channel fail. (Result empty)");
                                } else if (!changeResult.isSuccess()) {
                                    Log.i("UsedChannelChecker", "change used channel fail. Error: " + changeResult.ErrorCode);
                                } else if (changeResult.Result == null) {
                                    Log.i("UsedChannelChecker", "change used channel fail. (Data empty)");
                                } else if (((BooleanServiceResult) changeResult.Result).IsOK) {
                                    Log.i("UsedChannelChecker", "change used channel success: " + targetChannelName + "|" + host);
                                    OperatingResult ackResult = new NetPadCloudAuthService(controller.loginState.provider.getConfig()
                                            .getCloudPadServiceUri()).ackChangeUsedChannel(host, targetChannelName);
                                    if (ackResult == null) {
                                        Log.i("UsedChannelChecker", "ack change used channel fail. (Result empty)");
                                    } else if (!ackResult.isSuccess()) {
                                        Log.i("UsedChannelChecker", "ack change used channel fail. Error: " + ackResult.ErrorCode);
                                    } else if (ackResult.Result == null) {
                                        Log.i("UsedChannelChecker", "ack change used channel fail (Data empty)");
                                    } else if (((BooleanServiceResult) ackResult.Result).IsOK) {
                                        Log.i("UsedChannelChecker", "ack change used channel success: " + targetChannelName + "|" + host);
                                        Log.i("UsedChannelChecker", "ack change used channel success: " + targetChannelName + "|" + host);
                                        // The new name and host are stored only after a successful
                                        // acknowledgement.
                                        PreferenceStore.getInstance("Channel").put("N", targetChannelName);
                                        PreferenceStore.getInstance("Channel").put("H", host);
                                        DeviceCompat.channelCache = null;
                                        changed = true;
                                    } else {
                                        Log.i("UsedChannelChecker", "ack change used channel fail (Result false)");
                                    }
                                } else {
                                    Log.i("UsedChannelChecker", "change used channel fail. (Not OK)");
                                }
                            }
                            // Runs when no change was needed or any step failed. It re-saves the
                            // channel read at the start; when that was null, nothing is written.
                            if (!changed) {
                                if (channel != null) {
                                    Log.i("UsedChannelChecker", "check used channel update " + channel.name + "|" + channel.host);
                                    DeviceCompat.updateUsedChannel(channel);
                                    DeviceCompat.channelCache = null;
                                } else {
                                    Log.i("UsedChannelChecker", "check used channel update skip");
                                }
                            }
                        }
                    }
                    // Re-reads the channel after any update. Every branch below refreshes the bins
                    // when a callback exists, and none refreshes without one.
                    ConnectionInfo currentChannel = DeviceCompat.getUsedChannel();
                    SettingsHolder.Callback callback = controller.listener;
                    if (currentChannel == null) {
                        if (callback != null) {
                            ((StartPageListener) callback).startPage.updateVciBins();
                        }
                        return;
                    }
                    if (callback == null) {
                        return;
                    }
                    ((StartPageListener) callback).startPage.updateVciBins();
                }else {
                    startPage.updateVciBins();
                }
                break;
            case 0:
                DiagnosticApplicationPlugin plugin = (DiagnosticApplicationPlugin) target;
                DiagnosticApplicationPlugin.invokeStartDataStreamRecord(plugin);
                break;
            default:
                SelectedDataStreamFragment fragment3 = (SelectedDataStreamFragment) target;
                // 获取可见位置
                LinearLayoutManager layoutManager = (LinearLayoutManager) fragment3.recyclerView.getLayoutManager();
                // When no item is visible, RecyclerView.NO_POSITION (-1) is returned and passed on
                // unchanged.
                int start = layoutManager.findFirstVisibleItemPosition();
                int end = layoutManager.findLastVisibleItemPosition();
                Log.d("AC", "mFirstVisiblePosition=" + start + " mLastVisiblePosition=" + end);

                // 回调
                fragment3.notifyVisibleRange(start, end);
                break;
        }
    }

    /**
     * Takes the target first and the kind second.
     */
    public PluginDispatchTask(Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }
}
