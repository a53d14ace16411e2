/*
 * Holds an amount of work done against a total; the default of 0 of 1 is not done, and isDone
 * turns true once current reaches the total.
 */
package com.obnedor.client.launcher;

public class Progress {
    long currentProgress;
    long doneAtProgress;

    public Progress() {
        this.currentProgress = 0;
        this.doneAtProgress = 1;
    }

    public Progress(long current, long doneAt) {
        this.currentProgress = current;
        this.doneAtProgress = doneAt;
    }

    public boolean isDone() {
        return (currentProgress >= doneAtProgress);
    }
}
