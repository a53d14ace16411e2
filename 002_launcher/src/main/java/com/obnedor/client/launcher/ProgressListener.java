package com.obnedor.client.launcher;

/**
 * Interface for objects listening to progress update events.
 */
public interface ProgressListener {
    /**
     * value runs from 0 to 1000 as computed by ProgressManager; message is the current stage text.
     */
    void progressUpdated(String message, int value);
}
