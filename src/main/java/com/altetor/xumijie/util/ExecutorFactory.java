/*
 * Builds a single-thread executor with a task queue bounded at 1024. Under AbortPolicy, a submit
 * made while the queue is full throws RejectedExecutionException instead of blocking.
 */
package com.altetor.xumijie.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory {

    public static ExecutorService createSingleExecutor(){
        return new ThreadPoolExecutor(
                1,1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1024),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

}
