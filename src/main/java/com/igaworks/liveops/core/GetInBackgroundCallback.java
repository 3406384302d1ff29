/*
 * Receives the one row a LiveOpsQuery fetched by id, or the exception that stopped it.
 */
package com.igaworks.liveops.core;

public interface GetInBackgroundCallback<T> {

	public void done(T object, LiveOpsException e);
}
