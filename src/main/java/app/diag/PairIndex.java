/*
 * Two-way many-to-many index between alias ids and full ids: link records a pair in both
 * directions, and clear empties everything. Both maps are guarded by the forward map's monitor, so
 * link and clear never interleave.
 */
package app.diag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PairIndex {
    public HashMap<String, List> backward;
    public HashMap<String, List> forward;

    public PairIndex() {
        this.forward = new HashMap<String, List>();
        this.backward = new HashMap<String, List>();
    }

    public final void link(String aliasId, String fullId) {
        synchronized (this.forward) {
            List linked;
            if (this.forward.containsKey(aliasId)) {
                linked = this.forward.get(aliasId);
                // Each list holds an id once, in the order it was first linked; relinking the same
                // pair changes nothing.
                if (!linked.contains(fullId)) {
                    linked.add(linked.size(), fullId);
                }
            } else {
                linked = new ArrayList();
                linked.add(linked.size(), fullId);
                this.forward.put(aliasId, linked);
            }

            if (this.backward.containsKey(fullId)) {
                linked = this.backward.get(fullId);
                if (!linked.contains(aliasId)) {
                    linked.add(linked.size(), aliasId);
                }
            } else {
                linked = new ArrayList();
                linked.add(linked.size(), aliasId);
                backward.put(fullId, linked);
            }
        }
    }

    public final void clear() {
        synchronized (forward) {
            // Each list is emptied before the maps are, so a list already taken from a map is left
            // empty rather than stale.
            for (List target : forward.values()) {
                target.clear();
            }
            this.forward.clear();
            for (List target : backward.values()) {
                target.clear();
            }
            this.backward.clear();
        }
    }
}
