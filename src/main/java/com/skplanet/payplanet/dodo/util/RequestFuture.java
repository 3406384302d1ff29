/*
 * A Future of one request's result that also hands back the request; get waits without throwing.
 */
package com.skplanet.payplanet.dodo.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface RequestFuture<T> extends Future<T> {
    @Override
    T get();

    @Override
    T get(long timeout, TimeUnit unit);

    IapRequest getRequest();
}
