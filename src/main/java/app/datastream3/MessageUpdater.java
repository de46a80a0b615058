/*
 * Runnable that applies one CDS message to the data stream activity. It posts the message title to
 * the UI thread, records the item count, and passes the message to the current fragment unless the
 * search panel is open.
 */
package app.datastream3;

import android.util.Log;
import android.view.View;

import app.datastream2.BaseDataStreamFragment;
import app.datastream4.DefaultDataStreamFragment;

import com.peldatix.DeferredActionRunnable;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.io.Serializable;

public final class MessageUpdater implements Runnable {
    public MessageUpdater(DataStreamActivity activity, Serializable message, CDSMessage cdsMessage) {
        this.activity = activity;
        this.message = message;
        this.cdsMessage = cdsMessage;
    }

    @Override
    public final void run() {
        // Only the message argument's type is checked. All data is then read from the separate
        // cdsMessage argument.
        if (!(this.message instanceof CDSMessage)) {
            return;
        }
        String title = this.cdsMessage.title;
        if (this.activity.titleTextView != null) {
            // The title change is handed to DeferredActionRunnable on the UI thread and is skipped
            // when the activity has no title view.
            this.activity.runOnUiThread(new DeferredActionRunnable(this.activity, title, 1));
        }
        if (this.activity.currentFragment instanceof DefaultDataStreamFragment) {
            CDSMessage.CDSItem[] items = this.cdsMessage.items;
            // unusedCounter is updated only for DefaultDataStreamFragment and only when items are present.
            if (items != null) {
                this.activity.unusedCounter = items.length;
            }
        }
        // With showMode set, the current fragment's class name is logged under the "hsz" tag.
        if (this.cdsMessage.showMode && this.activity.currentFragment != null) {
            Log.d("hsz",
                    new StringBuilder(">>>>>>>>>\u65b0\u9875\u9762:")
                            .append(this.activity.currentFragment.getClass().getName())
                            .toString());
        }
        // 搜索面板显示时不刷新页面
        View searchPanel = this.activity.searchPanel;
        // While the search panel is visible, the page is not refreshed and isCommandPending keeps
        // its value.
        if (searchPanel == null || searchPanel.getVisibility() != View.VISIBLE) {
            BaseDataStreamFragment fragment = this.activity.currentFragment;
            if (fragment != null) {
                // The fragment receives the whole message and does its own redraw.
                fragment.onCdsMessage(this.cdsMessage);
            }
            // isCommandPending is cleared only after a DefaultDataStreamFragment has been updated.
            if (this.activity.currentFragment instanceof DefaultDataStreamFragment) {
                this.activity.isCommandPending = false;
            }
        }
    }

    public final DataStreamActivity activity;

    public final Serializable message;

    public final CDSMessage cdsMessage;
}
