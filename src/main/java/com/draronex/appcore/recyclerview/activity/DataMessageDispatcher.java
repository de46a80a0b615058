/*
 * Drains a shared queue of serializable messages on a background thread and hands each one to the
 * data-stream activity on its UI thread. For each CDSMessage it first updates state on the
 * activity from the worker thread: it collects searchable item labels, unescapes item text, and
 * keeps a per-item maximum and minimum. It then posts a MessageUpdater; any other message goes
 * through a MessageDispatchRunnable. The activity must set target and workerThread before start,
 * and the loop stops once workerThread is cleared or interrupted.
 */
package com.draronex.appcore.recyclerview.activity;

import android.text.TextUtils;
import android.util.Log;

import com.peldatix.MessageDispatchRunnable;
import com.draronex.appcore.diagnosis.message.CDSMessage;

import app.datastream2.BaseDataStreamFragment;

import app.datastream3.InputHandler;
import app.datastream3.MessageUpdater;

import app.datastream4.DefaultDataStreamFragment;
import app.datastream4.SelectedDataStreamFragment;

import decimal.Reading;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 负责发表数据消息
 */
public  final class DataMessageDispatcher implements Runnable{

    /**
     * Class-holder singleton: the JVM creates instance when DispatcherHolder is first touched, so
     * the activity and every producer share one dispatcher.
     */
    public static  final  class DispatcherHolder{
        public final static DataMessageDispatcher instance = new DataMessageDispatcher();
    }

    /**
     * Handed to the activity in its onCreate as userInputHandler.
     */
    public InputHandler userInput;


    @Override
    public void run() {
        // Runs until workerThread is cleared or interrupted. poll never blocks, so an empty queue just
        // loops again.
        while(workerThread !=null && !workerThread.isInterrupted()) {
            Serializable message = messageQueue.poll();
            if(target != null && message != null){
                // The cast means target must be a DataStreamActivity; MessageTarget itself has no
                // methods.
                DataStreamActivity activity = (DataStreamActivity) target;
                if (message instanceof CDSMessage) {
                    if (activity.pageInvalidated) {
                        Log.d("DataStreamActivity", ">>>>>>>>DataStreamActivity is Destroy,Undo Send!!!");
                        continue;
                    }
                    CDSMessage cdsMessage = (CDSMessage) message;
                    BaseDataStreamFragment current = activity.currentFragment;
                    // Labels are collected only when the message's showMode flag is set and the
                    // default or selected list view is current; items arriving in other views
                    // never reach the search list.
                    if ((current instanceof DefaultDataStreamFragment || current instanceof SelectedDataStreamFragment) && cdsMessage.showMode) {
                        // 收集可搜索的数据项名称
                        for (CDSMessage.CDSItem item : cdsMessage.items) {
                            // Example: name "Speed" with unit "km/h" gives "Speed(km/h)"; an empty
                            // unit gives just "Speed".
                            String searchItem = item.name + (TextUtils.isEmpty(item.unit) ? "" : "(" + item.unit + ")");
                            activity.pendingSearchItems.add(searchItem);
                        }
                    }
                    for (CDSMessage.CDSItem item : cdsMessage.items) {
                        // Turns literal backslash-n and backslash-t sequences into real newline
                        // and tab characters. For example, the five characters A, backslash, n, B
                        // become A, newline, B.
                        if (!TextUtils.isEmpty(item.value) && (item.value.contains("\\n") || item.value.contains("\\t"))) {
                            item.value = item.value.replace("\\n", "\n").replace("\\t", "\t");
                        }
                        if (!TextUtils.isEmpty(item.name) && (item.name.contains("\"") || item.name.contains("\\n")
                                || item.name.contains("\\t"))) {
                            // Besides unescaping, the name loses every escaped quote and then
                            // every plain quote.
                            item.name = item.name.replace("\\n", "\n").replace("\\t", "\t")
                                    .replace("\\\"", "").replace("\"", "");
                        }
                        // 记录每个数据项的最大值和最小值
                        Reading reading = (Reading) activity.itemStatsByHexId.get(item.hexid);
                        boolean changed = false;
                        // A new Reading is stored even when the value is not numeric, so every
                        // hexid seen gets an entry.
                        if (reading == null) {
                            reading = new Reading();
                            changed = true;
                        }
                        // An existing Reading is the map's own object, so this timestamp change
                        // shows up even when changed stays false.
                        reading.timestamp = item.pgId;
                        try {
                            float value = Float.parseFloat(item.value);
                            // The visible and enabled flags mean maximum and minimum have been
                            // set. Trace: values 5 then 3 give value=5 and altValue=5 on the first
                            // item, then only altValue drops to 3.
                            if (reading.value < value || !reading.visible) {
                                reading.value = value;
                                reading.visible = true;
                                changed = true;
                            }
                            if (reading.altValue > value || !reading.enabled) {
                                reading.altValue = value;
                                reading.enabled = true;
                                changed = true;
                            }
                        } catch (Exception e) {
                            // 非数值的数据项不统计
                        }
                        if (changed) {
                            activity.itemStatsByHexId.put(item.hexid, reading);
                        }
                    }
                    activity.runOnUiThread(new MessageUpdater(activity, message, cdsMessage));
                    continue;
                }
                activity.runOnUiThread(new MessageDispatchRunnable(activity, message, 2));
            }
        }
        Log.d(DataMessageDispatcher.class.getName(), ">>>>>>>>>>>>>>>>queue quit");
    }

    public Thread workerThread = null;

    /**
     * Set by the activity before the worker thread starts; nothing is delivered while it is null.
     */
    public MessageTarget target;


    /**
     * Non-blocking queue, so producers on any thread can offer without locking.
     */
    public  ConcurrentLinkedQueue<Serializable> messageQueue = new ConcurrentLinkedQueue<>();

     public interface MessageTarget {
    }
}
