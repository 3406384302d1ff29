/*
 * Static logging entry points at verbose, debug, warning and error levels, each taking a message
 * object and optionally a throwable; every body is empty, so calls print nothing and the DEBUG and
 * TAG constants are not read here.
 */
package com.skplanet.internal.dodo.dev;

public class Logger {

	public static final boolean DEBUG = true;
	public static final String TAG = "IapPlugin";

	public static void v(Object object) {

	}

	public static void v(Object object, Throwable e) {

	}

	public static void d(Object object) {

	}

	public static void d(Object object, Throwable e) {

	}

	public static void w(Object object) {

	}

	public static void w(Object object, Throwable e) {

	}

	public static void e(Object object) {

	}

	public static void e(Object object, Throwable e) {

	}
}
