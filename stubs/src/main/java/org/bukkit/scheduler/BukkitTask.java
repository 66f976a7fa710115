// Stand-in for the Paper API; not the real class.
package org.bukkit.scheduler;

public class BukkitTask {

    private final int taskId;
    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(int taskId, Runnable task, long nextTick, long period) {
        this.taskId = taskId;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return this.taskId;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Not in Paper; a period of zero or less cancels after one run.
     */
    public boolean runIfDue(long currentTick) {
        if (!this.cancelled && currentTick >= this.nextTick) {
            this.task.run();
            this.nextTick = currentTick + this.period;
            this.cancelled |= this.period <= 0;
        }
        return this.cancelled;
    }
}
