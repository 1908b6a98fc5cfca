package com.calvaza.android.util;

import android.util.Log;

/**
 * Log class to enable/disable log.
 *
 */

public class LogUtils {

	//key to enable log
	public static boolean isLogEnable = false;

	/**
	 * Implement this method when you want
	 * to print error log on console.
	 * 
	 * @param logTag log tag
	 * @param message error message
	 * @see android.util.Log 
	 * */
	public static void errorLog(String logTag, String message) {

		// Nothing is logged unless isLogEnable is set. Null messages are always skipped.
		if (isLogEnable) {
			if(message != null)
				Log.e(logTag, message);
		}
	}

}
