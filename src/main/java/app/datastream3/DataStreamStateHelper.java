/*
 * Process-wide static state and helpers for the data stream screen. resetStream reaches the screen
 * through the dispatcher's current target, marks its page invalid, posts an action to its UI
 * thread and then clears busy. setChannelType records the link code and, only while a
 * DataStreamActivity is on top, queues a ChannelInfo for the dispatcher. The two on-top checks ask
 * ActivityManager for the front task and compare its top activity with this app's package and
 * class names.
 */
package app.datastream3;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.text.TextUtils;

import app.datastream2.BaseDataStreamFragment;
import app.datastream4.DefaultDataStreamFragment;

import com.peldatix.ApplicationActionRunnable;
import com.draronex.appcore.recyclerview.activity.DataMessageDispatcher;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.common.ActivityTracker;
import com.draronex.diagnostic.common.AppHelper;

import appcontext.AppContextHolder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 数据流状态帮助类，用于管理数据流的状态
 *
 */
public final class DataStreamStateHelper {
    public static boolean streamRunning;
    /**
     * Assigned once in the static block, starting false; resetStream sets it back to false.
     */
    public static final AtomicBoolean busy;
    /**
     * Set once a menu item has been chosen in a diagnosis run (MenuProcessor).
     */
    public static boolean enableRecord;
    /**
     * Read by PtStartProcessor beside the topology support check; nothing sets it.
     */
    public static boolean supports;
    // 弹出过提示框
    public static boolean disconnectDialogShown;
    public static String savedText;
    // 通道类型
    public static int channelType = 0;

    /**
     * 重置数据流
     */
    public static void resetStream() {
        // The target is cast to DataStreamActivity, so the dispatcher's target must be that
        // activity whenever it is non-null.
        DataMessageDispatcher currentDispatcher = DataMessageDispatcher.DispatcherHolder.instance;
        DataMessageDispatcher.MessageTarget target = currentDispatcher.target;
        if (target != null) {
            DataStreamActivity activity = (DataStreamActivity) target;
            activity.pageInvalidated = true;
            activity.runOnUiThread(new ApplicationActionRunnable(activity, 2));
        }
        if (busy != null) {
            busy.set(false);
        }
    }

    /**
     * 是否展示数据流页面
     */
    public static boolean isDataStreamShown() {
        // True only while the dispatcher target's current fragment is a DefaultDataStreamFragment.
        DataMessageDispatcher.MessageTarget target = DataMessageDispatcher.DispatcherHolder.instance.target;
        if (target != null) {
            BaseDataStreamFragment fragment = ((DataStreamActivity) target).currentFragment;
            if (fragment != null && fragment instanceof DefaultDataStreamFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置通道类型
     * @param type 通道类型
     */
    public static void setChannelType(int type) {
        // The static code is stored even when no data stream page is on top. In that case no
        // ChannelInfo is queued, so the page only sees later changes.
        channelType = type;
        // 判断是否数据流页面
        if (ActivityTracker.instance.getTopActivity() instanceof DataStreamActivity) {
            ChannelInfo chanelInfo = new ChannelInfo();
            chanelInfo.channelType = type;
            // 添加消息
            DataMessageDispatcher.DispatcherHolder.instance.messageQueue.add(chanelInfo);
        }
    }


    /**
     * Returns true when this app's package owns the top activity of the front task and that
     * activity is the data stream or CSV trace screen. getRunningTasks(1) limits the list to the
     * single front task.
     */
    public static boolean isAppOnTop() {
        Object servicesName = AppContextHolder.getContext().getSystemService("activity");
        ActivityManager activityManager = (ActivityManager)servicesName;
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
        if (runningTaskInfoList != null && !runningTaskInfoList.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfoList.get(0);
            ComponentName componentName = runningTaskInfo.topActivity;

            String packageName = AppHelper.getPackageName(AppContextHolder.getContext());
            if (TextUtils.equals(componentName.getPackageName(), packageName)) {
                boolean isDataStream = TextUtils.equals(componentName.getShortClassName(), DataStreamActivity.class.getName());
                // Any non-empty sLastSearchPath makes this true on its own, whichever activity of
                // this package is on top.
                boolean isCsvDataTrace = TextUtils.equals(componentName.getShortClassName(), CSVDataTraceActivity.class.getName())
                        || !TextUtils.isEmpty(DataStreamActivity.sLastSearchPath);
                return isDataStream || isCsvDataTrace;
            }

        }

        return false;
    }

    /**
     * Requires both the package name and the full class name of the top activity to match.
     */
    public static boolean isMainActivityOnTop() {
        Object servicesName = AppContextHolder.getContext().getSystemService("activity");
        ActivityManager activityManager = (ActivityManager)servicesName;
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
        if (runningTaskInfoList != null && !runningTaskInfoList.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfoList.get(0);
            ComponentName componentName = runningTaskInfo.topActivity;

            String packageName = AppHelper.getPackageName(AppContextHolder.getContext());
            return TextUtils.equals(componentName.getPackageName(), packageName) && TextUtils.equals(componentName.getClassName(), "com.peldatix.MainActivity");
        }

        return false;
    }

    static {
        busy = new AtomicBoolean(false);
    }
}
