/*
 * Groups patch steps by the lifecycle phase each one reports and runs a phase's steps on demand.
 * The constructor registers the ROM-size and system-bar steps, and getInstance shares one lazily
 * created manager.
 */
package patcher;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PatchManager {
    public HashMap stepsByPhase = new HashMap();
    public static PatchManager instance;

    public PatchManager() {
        register(new RomSizePatch());
        register(new SystemBarPatch());
    }

    public static synchronized PatchManager getInstance(){
        if(instance==null){
            instance = new PatchManager();
        }
        return instance;
    }

    /**
     * Runs the phase's steps in registration order; a step that throws is logged and the remaining
     * steps still run, and a phase with no steps does nothing.
     */
    public final void runPatches(PatchStep.Phase phase, Context context) {
        if (this.stepsByPhase != null) {
            if (this.stepsByPhase.size() != 0) {
                List lst = (List) this.stepsByPhase.get(phase);
                if (lst != null) {
                    if (lst.size() != 0) {
                        for (PatchStep step : (List<PatchStep>)lst) {
                            try {
                                step.apply(context);
                            } catch (Exception e) {
                               e.printStackTrace();
                               Log.d("Patcher", "do patch(" + step.getClass().getSimpleName() + ") failed," + e.getMessage());
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * The first step of a phase creates its list and later steps append to it, so registering the
     * same step twice makes it run twice.
     */
    public final void register(PatchStep step) {
        if (stepsByPhase.get(step.getPhase()) == null) {
            List patchList = new ArrayList();
            patchList.add(step);
            stepsByPhase.put(step.getPhase(), patchList);
        } else {
            ((List) (stepsByPhase.get(step.getPhase()))).add(step);
        }

    }
}
