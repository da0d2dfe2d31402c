package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * The library's logging, through android.util.Log. b, c and d are the short forms of debug, warn
 * and error.
 */
class GLCommDebug {
	private GLCommDebug() {
	}

	static void b(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void c(String tag, String msg) {
		Log.w(tag, msg);
	}

	static void d(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
