/*
 * Stand-in for the common library's HTTP reply callback: the reply body, or null on failure.
 */
package com.igaworks.interfaces;

public interface HttpCallbackListener {

	void callback(String response);
}
