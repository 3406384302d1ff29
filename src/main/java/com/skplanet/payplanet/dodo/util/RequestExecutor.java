/*
 * Runs each request as a RequestTask on one worker thread, in the order the requests come in.
 * shutdownNow interrupts the running task and drops the waiting ones.
 */
package com.skplanet.payplanet.dodo.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor {
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public <T> void execute(Callable<T> callable, IapRequest request, CompletionListener<T> listener) {
        executorService.execute(new RequestTask<T>(callable, request, listener));
    }

    public void shutdownNow() {
        executorService.shutdownNow();
    }
}
