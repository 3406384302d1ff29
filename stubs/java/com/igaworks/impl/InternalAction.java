/*
 * Stand-in for the common library's executors: the background executor network work runs on.
 */
package com.igaworks.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class InternalAction {

	public static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "igaw-network");
			thread.setDaemon(true);
			return thread;
		}
	});
}
