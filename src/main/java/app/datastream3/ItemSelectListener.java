/*
 * Maps a tapped search result back to its index in the full list of pending search items and zooms
 * the current fragment to that stream.
 */
package app.datastream3;

import app.datastream2.StateListener;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

public final class ItemSelectListener implements StateListener {
    public ItemSelectListener(DataStreamActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(int position) {
        this.activity.setSearchMode(false);
        //替换index
        int index = position;

        // 获取位置
        for (int i = 0; i < this.activity.pendingSearchItems.size(); i++) {
            // The first entry equal to the tapped result wins. If none is equal, index keeps the
            // raw search position.
            if (this.activity.pendingSearchItems.get(i).equals(this.activity.searchResults.get(position))){
                index = i;
                break;
            }
        }

        // 根据搜索位置放大对应的数据流
        this.activity.currentFragment.setZoomIndex(index);
    }

    public final DataStreamActivity activity;
}
