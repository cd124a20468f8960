package com.solvomex.tool;

import android.util.Log;

/**
 * The library's log, written to android.util.Log at the level of each call.
 */
public class kuLog {

	/**
	 * Every library log line passes through these four, so changing them changes all of the
	 * library's logging.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
