/*
 * Contract for a patch step: getPhase tells PatchManager when to run it, and apply does the work.
 */
package patcher;

import android.content.Context;

public interface PatchStep {
    Phase getPhase();
    void apply(Context context);
    public enum Phase{
        WhenApplicationContextReady,
        WhenCreating,
        WhenInitializing,
        WhenFinish,
        WhenResume, WhenPause;
    }
}
