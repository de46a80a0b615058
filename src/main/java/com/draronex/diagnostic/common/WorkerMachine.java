/*
 * Serializes subclass work onto a background HandlerThread. onStartChecked creates the thread and
 * a Handler on its looper. Each message reaches processMessage only while isStarted() holds, and
 * its exceptions are printed so the looper survives. onStopChecked quits the looper and drops the
 * thread, and getHandler refuses to return the handler once the machine is stopped.
 */
package com.draronex.diagnostic.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

public abstract class WorkerMachine extends ToggleRunner {
    public String className = this.getClass().getSimpleName();
    public HandlerThread thread;
    public String threadName;
    public Handler handler;

    public WorkerMachine() {
        super(0);
        // An anonymous subclass has an empty simple name, which is why the fallback name exists.
        threadName = this.getClass().getSimpleName();
        if (TextUtils.isEmpty(threadName))
            threadName = "ScheduleMachine";
    }

    public WorkerMachine(String threadName) {
        this();
        // A null or empty name keeps the default taken from the class name.
        if (!TextUtils.isEmpty(threadName))
            this.threadName = threadName;
    }

    public abstract void processMessage(Message message);

    @Override
    public void onStartChecked() throws Exception {
        thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        final HandlerThread t = thread;
        handler = new Handler(t.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if (isStarted())
                        processMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onStopChecked() {
        if (thread != null) {
            // quit discards any pending messages. join waits at most 500 ms, so stopping can
            // return while a message is still being processed.
            thread.quit();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    public final Handler getHandler() throws Exception {
        if (!this.isStarted())
            throw new Exception("machine has stopped");
        return handler;
    }

    /**
     * Returns null instead of throwing when the machine is stopped.
     */
    public final Handler getHandlerOrNull() {
        try {
            return getHandler();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
