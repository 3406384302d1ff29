/*
 * Turns a completed query future into a call on the request's RequestCallback. A null future,
 * request or callback ends the method silently. A cancelled future or a null response is reported
 * through onError with code "-1". Otherwise the response content is written to the client's query
 * cache before onResponse delivers it.
 */
package com.skplanet.payplanet.dodo.util;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.payplanet.iap.client.PayplanetContext;

public class QueryCompletionListener implements CompletionListener<IapResponse> {
    @Override
    public void onComplete(RequestFuture<IapResponse> future) {
        if (future == null) {
            return;
        }
        final IapRequest request = future.getRequest();
        if (request == null) {
            return;
        }
        final IapPlugin.RequestCallback callback = request.getCallBack();
        if (callback == null) {
            return;
        }
        // Cancellation is checked before get(), so a cancelled request never reaches the cache.
        // The message is rebuilt from encodedBytes, with one seed byte passed as all three
        // decodeString arguments.
        if (future.isCancelled()) {
            byte seed = encodedBytes[15];
            callback.onError(request.getUid(), Integer.toString(-1), decodeString(seed, seed, seed).intern());
            return;
        }
        IapResponse response = future.get();
        if (response == null) {
            // A null response clears the whole cache before the error is reported. RequestTask,
            // for example, stores null when its callable throws.
            PayplanetContext.getInstance().getCacheManager().clearCache();
            byte seed = encodedBytes[25];
            callback.onError(request.getUid(), Integer.toString(-1), decodeString(seed, seed, seed).intern());
            return;
        }

        // A caching failure is only printed, so onResponse still runs.
        try {
            // 응답이되면, 캐싱처리!
            PayplanetContext.getInstance().getCacheManager().processQueryCache(request.getParam(), response.getContentToString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.onResponse(response);
    }
    private static final byte[] encodedBytes = {108, -8, -103, -60, -10, 15, 7, -13, 17, 4, -81, 76, 13, -80, 70, 1,
            16, -8, 5, 10, 3, -4, 2, 22, 17, 0, 2, 2, 8, -11, -66, 76, 13, -80, 81, 10, -6, 3};

    // Rebuilds a string from the encoded byte table.
    private static String decodeString(int length, byte start, byte offset) {
        // Output size is length*4+16, so a length of 2 gives 24 bytes. The first byte is
        // (start<<5)+82, cut to 8 bits. Each later byte adds table[index]-3 to a running value,
        // with index starting at offset*-19+23; an index outside encodedBytes throws. new
        // String(bytes, 0) maps each byte to a char from 0 to 255.
        byte[] table = encodedBytes;
        int size = (length * 4) + 16;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int index = ((offset * -19) + 23);
        int value = (start << 5) + 82;
        for (int pos = 0; true; pos++) {
            bytes[pos] = ((byte) value);
            if (pos == last) {
                break;
            }

            value = value + table[index++] - 3;
        }

        return new String(bytes, 0);
    }
}
