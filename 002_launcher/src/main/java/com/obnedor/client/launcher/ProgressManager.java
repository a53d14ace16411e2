package com.obnedor.client.launcher;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * This class manages broadcasting of progress events to any interested
 * listeners.
 *
 * It does so on a separate thread, and throttles notifications so that
 * listeners are not spammed.
 */
public class ProgressManager {

    /**
     * Weak keys: a listener with no other strong reference can disappear at any time.
     */
    private static WeakHashMap<ProgressListener, Void> listeners =
            new WeakHashMap<ProgressListener, Void>();

    /**
     * True while a notification thread is scheduled; cleared just before the listeners are called.
     */
    private static volatile boolean notifyPending = false;

    private static Object notifyLock = new Object();

    /**
     * Time of the last delivery, used to keep deliveries at least MIN_INTERVAL apart.
     */
    private static volatile long lastNotify = System.currentTimeMillis();

    /**
     * 1000 / 250 = at most 4 deliveries per second.
     */
    private static int MIN_INTERVAL = 250; // at most 4 updates per second

    private static volatile String progressText = "Initializing...";

    /**
     * Set once a failure is seen; nothing here clears it.
     */
    private static boolean hasFailed;

    /**
     * All subsequent progress events will be fired to the given listener.
     *
     * @param listener the listener to receive progress information.
     */
    public static void registerListener(ProgressListener listener) {

        // This is a weak hash map so someone must maintain an independent reference to the listener
        // to prevent it from just evaporating one day. It's ok to null out that reference if we no
        // longer want progress updates.

        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }


    /**
     * Call this method to notify all listeners.
     * If there is a current pending notification, this call will have no effect.
     */
    public static void notifyListeners() {
        // Cheap check before taking the lock. It is repeated inside because another caller may
        // schedule in between.
        if ( notifyPending == true ) {
            // A notification is already scheduled and will pick up this progress.
            return;
        }
        synchronized(notifyLock) {
            if ( notifyPending == true )
                return;

            // Set under the lock before the thread starts, so concurrent callers return early.
            notifyPending = true;

            Runnable doRun = (
                    new Runnable() { public void run() {
                        // Block until we've waited long enough, then
                        // unlock and notify.
                        synchronized(notifyLock) {
                            // Example: if the last delivery was 100 ms ago, this waits 150 ms and
                            // then records now.
                            long now = System.currentTimeMillis();
                            try {
                                for(;;) {
                                    now = System.currentTimeMillis();
                                    long deltaT = now - lastNotify;
                                    if (deltaT >= MIN_INTERVAL) break;
                                    // wait() releases notifyLock while sleeping, so other callers
                                    // can still take it and return early.
                                    try { notifyLock.wait( MIN_INTERVAL - deltaT ); }
                                    catch( InterruptedException eat ) {}
                                }
                            }
                            finally {
                                // It is important that these two bits
                                // happen together.
                                lastNotify = now;
                                notifyPending = false;
                            }
                        }

                        // Interval window has passed
                        ProgressManager.notifyListeners_impl();
                    }}
            );

            // Each scheduled notification gets its own thread; listeners are called on it, not on
            // the caller's thread.
            Thread transfer = new Thread(doRun);
            transfer.start();
        }
    }

    public static void notifyListeners_impl() {

        // Computed at delivery time, so calls merged while one was pending all see the latest
        // state.
        int progressAmount = getProgress();  // [0..1000]

        // Registration and other notification threads use the map too.
        synchronized (listeners) {
            Iterator <ProgressListener> itr = listeners.keySet().iterator();
            while ( itr.hasNext() ) {
                ProgressListener listener = itr.next();
                listener.progressUpdated( progressText, progressAmount );
            }
        }
    }


    /**
     * Maps launch stages onto 0..1000: jar download 0-340, framework download 340-940, unpack
     * 940-1000. Also updates progressText as a side effect.
     */
    private static int getProgress() {

        if ( JreFetcher.haveJre() ) {

            progressText = "Opening user interface...";

            return 1000;
        }
        else {

            Resource resource = JreFetcher.getDownloadResource();

            if ( resource != null ) {

                switch(resource.getState()) {
                case FILE_BAD:
                    hasFailed = true;
                    progressText = "FAILURE: Unable to prepare framework.";
                    // A bad file holds at 340 and marks the launch as failed.
                    return 340;
                case FILE_PENDING:
                    progressText = "Downloading framework...";
                    return 340;
                case FILE_LOADING: {
                    progressText = "Downloading framework...";
                    Progress progress = resource.getDownloadProgress();
                    // A total of Long.MAX_VALUE is not scaled. Otherwise, 50 of 100 gives 340 + 50
                    // * 600 / 100 = 640.
                    if ( progress.doneAtProgress == Long.MAX_VALUE )
                        return 340;
                    // Scales the framework download into [340..940].
                    return (340 + (int)(progress.currentProgress * 600 / progress.doneAtProgress));
                   }
                default: {
                    // Example: 3 of 4 gives 940 + 3 * 60 / 4 = 985.
                    Progress progress = JreFetcher.getUnzipProgress();
                    progressText = "Unpacking framework...";
                    // Scales the unzip into [940..1000].
                    return 940 + (int)(progress.currentProgress * 60 / progress.doneAtProgress); 
                }
                }
            }
            else {
                // Example: 17 of 100 gives 17 * 340 / 100 = 57 after integer division.
                Progress progress = JarFetcher.getDownloadProgress();
                if ( !progress.isDone() ) {
                    String newText = JarFetcher.getDownloadProgressText();
                    if ( newText != null && !newText.isEmpty() ) {
                        progressText = newText;
                        if ( newText.startsWith("FAILURE:") )
                            hasFailed = true;
                    }
                    // Scales the jar download into [0..340].
                    return (int)(progress.currentProgress * 340 / progress.doneAtProgress);
                }
            }

            // When you're done, you're done!
            return 340;
        }
    }

}
