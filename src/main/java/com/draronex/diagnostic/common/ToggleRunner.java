package com.draronex.diagnostic.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start/stop state is held in an atomic flag. tryStart/stopSafely and startAndReport/stop call
 * the same two hooks, onStartChecked and onStopChecked; they differ in how failures are reported.
 */
public abstract class ToggleRunner {
    public AtomicBoolean running ;

    /**
     * Both branches create the same flag, so variant has no effect.
     */
    public ToggleRunner(int variant) {
        if (variant != 1) {
            this.running = new AtomicBoolean(false);
            return;
        }
        this.running = new AtomicBoolean(false);
    }

    /**
     * 安全停止
     */
    public final void stopSafely(){
        // Clears the flag before onStopChecked. Exceptions are ignored and the runner stays stopped.
        if(running.get()){
            running.set(false);
            try {
                onStopChecked();
            }catch (Exception ex){

            }
        }
    }

    /**
     * 是否正在运行中
     */
    public final boolean isRunning(){
        return running.get();
    }

    /**
     * 是否已经启动
     */
    public final boolean isStarted(){
        return running.get();
    }

    public final boolean tryStart(){
        if(running.get()){
            return true;
        }
        // Set before the hook so the hook already sees running; reset if the hook throws.
        running.set(true);
        try {
            onStartChecked();
            return true;
        }catch (Exception ex){
            running.set(false);
            return false;
        }
    }

    public boolean startAndReport(){
        if(running.get()){
            return true;
        }
        running.set(true);
        try {
            onStartChecked();
            // The hook can clear the flag to report failure without throwing.
            return running.get();
        }catch (Exception ex){
            ex.printStackTrace();
            running.set(false);
            return false;
        }
    }

    public void start(){
        startAndReport();
    }

    public void stop(){
        if(running.get()){
            running.set(false);
            try {
                onStopChecked();
            }catch (Exception ex){
                // A failed stop leaves the runner marked as running.
                running.set(true);
            }
        }
    }

    public abstract void onStartChecked()throws Exception;
    public abstract void onStopChecked();
}
