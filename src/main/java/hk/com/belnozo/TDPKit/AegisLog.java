/*
 * Passes each debug or error message with its tag straight to Android's Log.
 */
package hk.com.belnozo.TDPKit;

import android.util.Log;

/**
 * Logging used throughout TDPKit.
 */
public class AegisLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
