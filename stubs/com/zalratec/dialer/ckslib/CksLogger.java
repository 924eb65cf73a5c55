/*
 * Stand-in for the native engine library's logger: writes to android.util.Log.
 * The real engine can't be had here; see README.md.
 */
package com.zalratec.dialer.ckslib;

import android.util.Log;

import com.component.CkslibraryEnum;

public class CksLogger {
	public static void printDebug(CkslibraryEnum state, String tag, String message) {
		Log.d(tag, state + ": " + message);
	}
}
