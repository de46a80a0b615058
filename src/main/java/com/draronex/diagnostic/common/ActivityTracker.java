/*
 * Keeps a stack of activities whose last element is treated as the top. logActivities prints every
 * entry from bottom to top, getTopActivity returns the last element or null when the stack is
 * empty, and removeActivity drops a given activity if it is present.
 */
package com.draronex.diagnostic.common;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public final class ActivityTracker {
    public WeakReference<Activity> currentActivity;
    public Object lock = new Object();
    public Stack<Activity> activityStack = new Stack<>();
    /**
     * Created eagerly when the class loads, so every caller shares one stack.
     */
    public static final ActivityTracker instance = new ActivityTracker();
    /**
     * The same tracker under the name some callers use.
     */
    public static final ActivityTracker INSTANCE = instance;

    public final void logActivities() {
        Stack<Activity> stack = this.activityStack;
        if (stack != null && stack.size() > 0) {
            Iterator<Activity> it = this.activityStack.iterator();
            while (it.hasNext()) {
                Activity next = it.next();
                Log.v("Lifecycle", "----on activity show: " + next.getClass().getSimpleName() + ", " + next);
            }
        }
    }

    public final Activity getTopActivity() {
        if (this.activityStack.empty()) {
            return null;
        }
        Stack<Activity> stack = this.activityStack;
        // Stack extends Vector, so index size()-1 is the most recently pushed element. The empty()
        // check above keeps this index from being -1.
        return stack.get(stack.size() - 1);
    }

    public final void removeActivity(Activity activity) {
        Stack<Activity> stack = this.activityStack;
        if (stack != null && stack.size() > 0) {
            // search returns -1 when the activity is absent. Vector.remove(Object) then drops only
            // the first equal entry, counted from the bottom.
            if (this.activityStack.search(activity) != -1) {
                this.activityStack.remove(activity);
            }
        }
    }
}
