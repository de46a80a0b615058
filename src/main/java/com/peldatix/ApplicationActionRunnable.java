/*
 * Runs one of three deferred actions, chosen by the int type given at construction. The target
 * object's runtime class must match the branch for that type. Type 0 hands a JSON array to the
 * plugin's diagnostic select-list handler, and type 1 uploads collected logs. Any other value
 * tears down a data-stream activity: it stops diagnosis, untracks the activity, shuts down the
 * shared message dispatcher, removes the fragments and clears the collections before finishing.
 */
package com.peldatix;

import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.appcore.recyclerview.activity.DataMessageDispatcher;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.common.ActivityTracker;

import app.datastream2.BaseDataStreamFragment;
import app.datastream2.ShowMode;

import java.util.Map;

import org.json.JSONArray;

public final class ApplicationActionRunnable implements Runnable {
    /**
     * Values other than 0 and 1 all reach the teardown branch, so for them the target must be a
     * DataStreamActivity or the cast there throws ClassCastException.
     */
    public final int type;

    public final Object target;

    public ApplicationActionRunnable(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                DiagnosticApplicationPlugin.runDiagnosticSelectList((JSONArray) target);
                return;
            }
            case 1: {
                AppLogsCollector logsCollector = (AppLogsCollector) target;
                logsCollector.uploadLogs();
                return;
            }
            default: {
                DataStreamActivity activity = (DataStreamActivity) target;
                String lastSearchPath = DataStreamActivity.sLastSearchPath;

                // 停止诊断
                DiagnosticAppManager appManager = activity.app;
                // When app is null, teardown goes on without stopping diagnosis.
                if (appManager != null) {
                    appManager.stopDiagnosis();
                }
                ActivityTracker.instance.removeActivity(activity);
                Log.e("DataStreamActivity", ">>>>>>>>>>>开始释放...");

                DataMessageDispatcher dispatcher = DataMessageDispatcher.DispatcherHolder.instance;
                // Interrupting the worker and clearing the queue drops pending messages instead of
                // delivering them to an activity that is about to finish.
                dispatcher.workerThread.interrupt();
                dispatcher.messageQueue.clear();
                // spin while the worker thread still carries the interrupt flag
                while (dispatcher.workerThread.isInterrupted()) {
                }
                // These fields are nulled only after the wait above, leaving the shared holder
                // instance with no worker thread and no target.
                dispatcher.target = null;
                dispatcher.workerThread = null;
                Log.d(DataMessageDispatcher.class.getName(), ">>>>>>>>>>>>>>>>queue quit ：close");

                Log.e("DataStreamActivity", ">>>>>>>>>>>移除Fragment...");
                // Any exception from the fragment manager is swallowed so the clearing and finish
                // below still run. commitAllowingStateLoss lets the removal commit even after the
                // activity's state has been saved.
                try {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    for (Map.Entry<ShowMode, BaseDataStreamFragment> kv : activity.fragmentsByMode.entrySet()) {
                        transaction.remove(kv.getValue());
                    }
                    transaction.commitAllowingStateLoss();
                } catch (Exception ignored) {
                }

                // fragmentsByMode is cleared only after its values were queued for removal above.
                // Clearing the collections and the input handler drops the references the activity
                // holds before finish.
                activity.searchResults.clear();
                activity.pendingSearchItems.clear();
                activity.itemStatsByHexId.clear();
                activity.fragmentsByMode.clear();
                activity.userInputHandler = null;
                activity.finish();
                return;
            }
        }
    }
}
