/*
 * One static cached pool serves every submit, reusing idle threads and making new ones as needed.
 * Threads are daemons named TaskExecutor, so a running loop never keeps the JVM from exiting, and
 * the returned Future is the handle for cancelling it.
 */
package com.ralvivan.iot.support.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** Runs the IoT modules' background loops on daemon threads of one pool. */
public final class TaskExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TaskExecutor");
            t.setDaemon(true);
            return t;
        }
    });

    private TaskExecutor() {
    }

    public static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
