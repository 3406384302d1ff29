/*
 * A single callback through which each request reports its response string or its exception.
 */
package com.igaworks.liveops.net;

public interface ILiveOpsHTTPSCallback {
    void callback(String rs, Exception excpt);
}
