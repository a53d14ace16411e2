/*
 * Shares one fixed pool of eight worker threads across the launcher; the pool is created when the
 * class loads and rebuilt on demand after stop. Both methods lock on the class, so a submission
 * and a shutdown never interleave.
 */
package com.obnedor.client.launcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherThreadPool {

    static final int MAX_WORKERS = 8;
    
    private static ExecutorService executor = Executors.newFixedThreadPool(MAX_WORKERS);

    /** Submit some work to be executed */
    public static synchronized void submitWork(Runnable work) {
        // Once stop has cleared the pool, the next submission builds a new one.
        if(executor == null) {
            executor = Executors.newFixedThreadPool(MAX_WORKERS);
        }
        executor.submit(work);
    }

    /**
     * Work already submitted still runs after shutdown, and only new submissions to this executor
     * are refused. The field is cleared so that submitWork starts a fresh pool.
     */
    public static synchronized void stop() {
        executor.shutdown();
        executor = null;
    } 
}
