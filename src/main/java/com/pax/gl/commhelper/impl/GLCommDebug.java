/*
 * Static wrappers that map the library's debug, info, warn and error logs to Log.d, Log.i, Log.w
 * and Log.e with the caller's tag.
 */
package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * The library's logging, through android.util.Log.
 */
class GLCommDebug {
	private GLCommDebug() {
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
