/*
 * Keeps ActivityTracker in step with the app's activities: creation pushes an activity onto the
 * tracker's stack, destruction removes it, and each resume records it as the current activity.
 * When the debug flag is on, each callback also logs the activity's class name and identity under
 * the tag "Lifecycle", at info, warning or error level depending on the event.
 */
package com.peldatix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.DebugFlag;
import com.draronex.diagnostic.common.ActivityTracker;

import java.lang.ref.WeakReference;

public final class LifecycleLogger implements Application.ActivityLifecycleCallbacks {

    @Override
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // This block only logs; the tracker update below runs whether or not the debug flag is on.
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity created: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.i("Lifecycle", builder.toString());
        }
        // Activities are appended in creation order, so the tracker's stack follows the order in
        // which live activities were created.
        ActivityTracker.instance.activityStack.add(activity);
    }

    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity destroyed: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.e("Lifecycle", builder.toString());
        }
        // This pairs with the add in onActivityCreated; without it, destroyed activities would
        // stay on the tracker's stack.
        ActivityTracker.instance.removeActivity(activity);
    }

    /**
     * The paused, started, stopped and save-state callbacks only log and leave the tracker
     * unchanged.
     */
    @Override
    public final void onActivityPaused(@NonNull Activity activity) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity paused: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.e("Lifecycle", builder.toString());
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity resumed: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.i("Lifecycle", builder.toString());
            // Dumps the tracker's activity list, and only in debug mode.
            ActivityTracker.instance.logActivities();
        }
        ActivityTracker tracker = ActivityTracker.instance;
        // The write happens under the tracker's lock, so readers that hold that lock see a
        // consistent reference. The WeakReference lets a destroyed activity be garbage collected
        // even while it is still recorded as current.
        synchronized (tracker.lock) {
            tracker.currentActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Logs at warning level and leaves the outState bundle untouched.
     */
    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity save instance state: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.w("Lifecycle", builder.toString());
        }
    }

    @Override
    public final void onActivityStarted(@NonNull Activity activity) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity started: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.i("Lifecycle", builder.toString());
        }
    }

    @Override
    public final void onActivityStopped(@NonNull Activity activity) {
        if (DebugFlag.DebugFlagHolder.INSTANCE.enabled) {
            StringBuilder builder = new StringBuilder();
            builder.append("-----on activity stopped: ")
                    .append(activity.getClass().getSimpleName())
                    .append(", ").append(activity);
            Log.e("Lifecycle", builder.toString());
        }
    }
}
