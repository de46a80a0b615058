package progress;

public final class ProgressTracker {

    public long total;
    public long done;
    public int scale = 1;

    /**
     * Adds amount to done; a total of zero or less gives 0 instead of dividing by zero.
     */
    public final void addProgress(long amount){
        this.done = this.done + amount;
        long currentDone = this.done;
        long total = this.total;
        long progress = total > 0 ? currentDone * 100L / total : 0L;
    }
}
