/*
 * Single-method callback whose Done receives a LiveOpsException on completion.
 */
package com.igaworks.liveops.core;

public interface RemoveCollectonCallback {
	public void Done(final LiveOpsException exceptionObject);
}
