/*
 * Submits callables to one shared cached thread pool and returns their Futures; the pool creates
 * threads as needed and reuses idle ones.
 */
package com.lannorix.auroraforecast.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs blocking work off the main thread.
 */
public class AFThreadTask {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static <T> Future<T> execute(Callable<T> task) {
        return EXECUTOR.submit(task);
    }
}
