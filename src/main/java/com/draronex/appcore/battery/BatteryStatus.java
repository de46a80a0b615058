package com.draronex.appcore.battery;

/**
 * Battery state sent to the front end: status 1 while charging (else 0), measure the level in
 * percent, -1 while no level is known.
 */
public final class BatteryStatus {
    public int status = 0;
    public int measure = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMeasure() {
        return measure;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    /**
     * Stores the new values and returns whether either differs from the one held before.
     */
    public final boolean isChanged(int status, int measure) {
        boolean changed = this.status != status || this.measure != measure;
        this.status = status;
        this.measure = measure;
        return changed;
    }

    @Override
    public String toString() {
        return "BatteryStatus{status=" + status + ", measure=" + measure + "}";
    }
}
