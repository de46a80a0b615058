/*
 * Abstract base for the data-stream display fragments. It inflates the layout the subclass names,
 * then runs initViews, onPostInit and onViewReady in that order, and in onDestroy it drops pending
 * Handler work and its references. Subclasses get CDS messages through onCdsMessage and use the
 * shared helpers to index items by pgId, blink a recording indicator, open a zoom view and report
 * which list rows are visible. The host is reached in two ways: the activity field holds recording
 * state, and the listener field is cast to DataStreamActivity to show fragments and send user
 * input. zoomMode is copied from columnMode onto a fragment opened for zoom, and isReadOnly
 * returns it.
 */
package app.datastream2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draronex.appcore.diagnosis.BaseProcessor;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.ralmezo.SMARTBT.R;

import datastream.adapter.DataStreamCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <pre>
 * desp : 数据展现基类
 * </pre>
 */
public abstract class BaseDataStreamFragment extends Fragment implements DataStreamCallback {

    /**
     * 根view
     */
    public View rootView = null;

    /**
     * Handler
     */
    public Handler handler;

    /**
     * Set in onAttach and cleared in onDestroy, so it is null outside that span.
     */
    public Context context;

    /**
     * Written by showZoomDialog on the fragment it opens, and returned by isReadOnly.
     */
    public boolean zoomMode;

    public Object syncLock;

    /**
     * Not assigned in this class; toggleRecording does nothing while it is null, and onDestroy
     * clears it.
     */
    public DataStreamActivity activity;

    /**
     * Updated by onExpandedIndexChanged.
     */
    public int position;

    /**
     * Maps each item's pgId to its position in the list last given to buildPgIdIndex.
     */
    public HashMap<Long, Integer> pgIdIndex = new HashMap<>();

    /**
     * Must be a DataStreamActivity, because showZoomDialog and notifyVisibleRange cast it to one;
     * any other implementation throws ClassCastException there.
     */
    public ActivityCallback listener;

    public View indicatorView;

    /**
     * Replaced with a new animation on every startBlink call.
     */
    public AlphaAnimation blinkAnimation;

    /**
     * A full match needs at least one digit after an optional single dot: "12", "12.5" and ".5"
     * match, while "5." and "1.2.3" do not.
     */
    public final Pattern numberPattern = Pattern.compile("[0-9]*\\.?[0-9]+");

    /**
     * No-op hooks for subclasses. onPauseData is called from onStop, while onPostInit and
     * onViewReady run at the end of onCreateView, after initViews.
     */
    public void onPauseData() {
    }

    public void onResumeData() {
    }

    public void onRefreshData() {
    }

    public void onDataUpdated() {
    }

    public void onPostInit() {
    }

    public void onViewReady() {
    }

    /**
     * rootView is already inflated when this runs, so findView works here.
     */
    public abstract void initViews();

    public abstract void onCdsMessage(CDSMessage message);

    public abstract int getFragmentLayoutId();

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false; the container only supplies layout params, and the fragment
        // framework adds the returned view itself.
        rootView = inflater.inflate(getFragmentLayoutId(), container, false);
        // A no-argument Handler binds to the Looper of the calling thread, which is the main
        // thread during onCreateView.
        handler = new Handler();
        initViews();
        onPostInit();
        onViewReady();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so no posted work runs after
        // the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        activity = null;
        context = null;
    }

    @Override
    public final void onStop() {
        super.onStop();
        onPauseData();
    }

    /**
     * 根据id获取控件
     */
    public final View findView(int id) {
        // Before onCreateView runs, or if inflation produced nothing, there is no view to search.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    /**
     * 构造pid对应的index
     */
    public final void buildPgIdIndex(List<CDSMessage.CDSItem> items) {
        // The map is cleared first, so pgIds from an earlier list don't linger. If a pgId repeats,
        // the later index wins: for pgIds [7, 9, 7] the map is 7→2, 9→1.
        pgIdIndex.clear();
        for (int i = 0; i < items.size(); i++) {
            pgIdIndex.put(items.get(i).pgId, i);
        }
    }

    public final void logVisiblePositions(ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        Log.d("AC", "mFirstVisiblePosition=" + first + " mLastVisiblePosition=" + last);
        notifyVisibleRange(first, last);
    }

    public final void toggleRecording(View iv) {
        if (activity == null) {
            return;
        }
        // On stop, isRecording is cleared only when the app manager is set.
        if (activity.isRecording) { //已经开启录制
            if (activity.app != null) {
                activity.app.diagnosticRunner.stopCdsRecord();
                activity.isRecording = false;
            }
            // The end toast and clearBlink run even when app is null and recording was not
            // actually stopped.
            Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_end), Toast.LENGTH_SHORT).show();
            clearBlink(iv);
        } else {
            // The assignment inside the expression stores the result of startCdsRecord in
            // isRecording. When app is null it short-circuits, and isRecording stays unchanged.
            // The toast and the blink follow only on a successful start.
            boolean recording = activity.app != null && (activity.isRecording = activity.app.diagnosticRunner.startCdsRecord());
            if (recording) {
                Toast.makeText(getContext(), getResources().getString(R.string.toast_ds_recording_start), Toast.LENGTH_SHORT).show();
                startBlink(iv);
            }
        }
    }

    public final void startBlink(View bindingView) {
        if (bindingView == null) {
            return;
        }
        // Clearing first stops any earlier blink. The new one fades alpha from 1 to 0.3 over 1000
        // ms and repeats until clearBlink is called.
        bindingView.clearAnimation();
        blinkAnimation = new AlphaAnimation(1, 0.3f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        bindingView.startAnimation(blinkAnimation);
    }

    public final void clearBlink(View bindingView) {
        if (bindingView == null) {
            return;
        }
        bindingView.clearAnimation();
    }

    public final void showZoomDialog(ArrayList<DataPoint> points, CDSMessage.CDSItem item, int pgIndex, boolean columnMode) {
        // Wraps the single item in a new message with showMode set, so the zoom fragment shows
        // only that item.
        CDSMessage message = new CDSMessage();
        message.showMode = true;
        message.items = new CDSMessage.CDSItem[1];
        message.items[0] = item;
        if (listener != null) {
            // When listener is null nothing is opened. Otherwise the fragment returned gets
            // columnMode as its zoomMode, which makes it read-only when columnMode is true, and it
            // gets the item's index.
            BaseDataStreamFragment fragment = ((DataStreamActivity) listener).showFragmentSafely(ShowMode.SHOW_ZOOM, message, points);
            fragment.zoomMode = columnMode;
            fragment.setZoomIndex(pgIndex);
        }
    }

    /**
     * A no-op by default; fragments that support zoom override it to receive pgIndex from
     * showZoomDialog.
     */
    public void setZoomIndex(int index) {

    }


    /**
     * 通知显示的范围
     */
    public final void notifyVisibleRange(int min, int max) {
        String[] values = new String[2];
        values[0] = min + "";
        values[1] = max + "";
        // The range goes out as two decimal strings; for example, visible rows 3 through 9 give
        // values {"3", "9"}.
        BaseProcessor.UserInput inputEvent = new BaseProcessor.UserInput(-2, values);
        if (listener != null) {
            ((DataStreamActivity) listener).sendUserInput(inputEvent);
        }
    }

    @Override
    public void onValueEdited() {
    }

    @Override
    public void onExpandedIndexChanged(int index) {
        this.position = index;
    }

    @Override
    public void onExpandToggled() {
    }

    @Override
    public void onCheckedCountChanged(int oldCount, int newCount) {
    }

    @Override
    public void onOutOfRange() {
    }

    @Override
    public boolean isReadOnly() {
        // While zoomMode is set, the fragment reports itself read-only.
        return zoomMode;
    }
}
