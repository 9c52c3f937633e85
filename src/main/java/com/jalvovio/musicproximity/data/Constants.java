/*
 * Compile-time switches read by the services: debug logging is on and sensor statistics reporting
 * is off.
 */
package com.jalvovio.musicproximity.data;

public class Constants {
	public final static boolean debugmode = true;
	public final static boolean sendsensorstats = false;
}
