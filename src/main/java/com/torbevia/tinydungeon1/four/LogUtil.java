/*
 * Writes debug-level messages under the tag "Avg".
 */
package com.torbevia.tinydungeon1.four;

import android.util.Log;

/**
 * Debug log of the whole engine.
 */
public class LogUtil {
	public static void log(String message){
		Log.d("Avg",message);
	}
}
