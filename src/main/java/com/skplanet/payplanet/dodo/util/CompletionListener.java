/*
 * Called once a request's task has finished, on the thread that ran it.
 */
package com.skplanet.payplanet.dodo.util;

public interface CompletionListener<T> {
    void onComplete(RequestFuture<T> future);
}
