/*
 * Gives static access to one shared cached thread pool that is created on first use.
 */
package com.galdarix.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CachedThreadPool {

	private static ExecutorService service;

	private CachedThreadPool() {

	}

	/**
	 * Every public method calls this first, so service is never null when it is used.
	 */
	private static void init() {

		if (CachedThreadPool.service == null) {
			CachedThreadPool.service = Executors.newCachedThreadPool();
		}
	}

	public static void execute(Runnable run) {
		init();
		CachedThreadPool.service.execute(run);
	}

	public static ExecutorService getService() {
		init();
		return CachedThreadPool.service;

	}

}
