/*
 * The LiveOps SDK version, as the push service logs it at start.
 */
package com.igaworks.liveops;

public class IgawLiveOpsUpdateLog {

	private static final String VERSION = "1.0";

	public static String getVersion() {
		return VERSION;
	}
}
