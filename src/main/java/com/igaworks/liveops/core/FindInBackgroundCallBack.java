/*
 * Receives the rows a LiveOpsQuery found, or the exception that stopped it.
 */
package com.igaworks.liveops.core;

import java.util.List;

public interface FindInBackgroundCallBack<T> {

	public void done(List<T> objects, LiveOpsException e);
}
