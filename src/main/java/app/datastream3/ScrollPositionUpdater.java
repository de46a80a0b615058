/*
 * Reads the fragment's visible row range and reports it to the fragment, for example
 * notifyVisibleRange(4, 11) when rows 4 to 11 are on screen.
 */
package app.datastream3;

import android.widget.AdapterView;

import app.datastream4.DefaultDataStreamFragment;

public final class ScrollPositionUpdater implements Runnable {
    public ScrollPositionUpdater(Object fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Both bounds stay -1 when the fragment has no list view, and that pair is still reported.
        int startIndex = -1;
        int endIndex = -1;

        // The fragment must be a DefaultDataStreamFragment, or this cast throws.
        DefaultDataStreamFragment targetFragment = (DefaultDataStreamFragment) this.fragment;
        AdapterView listView = targetFragment.listView;
        if (listView != null) {
            startIndex = listView.getFirstVisiblePosition();
            listView.getLastVisiblePosition();
        }

        AdapterView listView2 = targetFragment.listView;
        if (listView2 != null) {
            listView2.getFirstVisiblePosition();
            endIndex = listView2.getLastVisiblePosition();
        }

        targetFragment.notifyVisibleRange(startIndex, endIndex);
    }

    public final Object fragment;
}
