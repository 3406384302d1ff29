/*
 * The error LiveOps hands to its callbacks: a failed request or a server error code's name.
 */
package com.igaworks.liveops.core;

public class LiveOpsException extends Exception {

	public LiveOpsException(String message) {
		super(message);
	}
}
