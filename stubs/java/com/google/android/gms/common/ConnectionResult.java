/*
 * Stand-in for Google Play services' result codes (the device service isn't here).
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
