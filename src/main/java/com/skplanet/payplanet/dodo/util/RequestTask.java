/*
 * Runs a Callable once on whatever thread calls run(). If the callable throws, the stored result
 * is null. The task then marks itself done under its own monitor, wakes callers blocked in get(),
 * and finally passes itself to the CompletionListener. Cancelling only sets a flag: the callable
 * is never stopped, and acting on the flag is left to callers such as the listener.
 */
package com.skplanet.payplanet.dodo.util;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class RequestTask<T> implements RequestFuture<T>, Runnable{
    private T result;
    private Callable<T> callable;
    private CompletionListener<T> callback;
    /**
     * volatile because cancel() and isCancelled() run without the lock. isDone, by contrast, is
     * read and written only under the monitor.
     */
    private volatile boolean isCancelled;
    private boolean isDone;
    private final IapRequest request;

    public RequestTask(Callable<T> c, IapRequest request, CompletionListener<T> callback) {
        this.callable = c;
        this.callback = callback;
        this.request = request;
    }
    @Override
    public void run() {
        try {
            result = callable.call();
        } catch (Throwable e) {
            e.printStackTrace();
            result = null;
        }
        // Setting isDone inside the monitor after result is written makes the result visible to
        // get() callers. The listener runs after the lock is released, so its own get() returns at
        // once.
        synchronized (this) {
            isDone = true;
            notifyAll();
        }

        if(callback != null) {
            callback.onComplete(this);
        }
    }

    @Override
    public boolean isCancelled() {
        return this.isCancelled ? true : false;
    }

    @Override
    public synchronized boolean isDone() {
        return isDone;
    }

    @Override
    public synchronized T get() {

        // The loop repeats the wait after a spurious wakeup. An interrupt is printed and waiting
        // resumes, so get() returns only once run() has finished.
        while(!isDone) {
            try {
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public void waitDone() {
        get();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Always returns true, even after completion. mayInterruptIfRunning is ignored.
        if(!isCancelled) {
            isCancelled = true;
        }
        return true;
    }

    // Timed waiting is not supported.
    @Override
    public T get(long timeout, TimeUnit unit) {
        return null;
    }

    @Override
    public IapRequest getRequest() {
        return request;
    }

}
