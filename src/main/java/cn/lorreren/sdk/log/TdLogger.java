/*
 * Writes SDK messages to the Android log under the tag "TD" through static switches shared by all
 * callers; info, debug and trace output stay off until enableAll turns all three on, while error
 * and err always log their message.
 */
package cn.lorreren.sdk.log;

import android.util.Log;

/**
 * 日志输出类，记录SDK日志
 */
public final class TdLogger {
	private static boolean infoEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean traceEnabled = false;

	public static void enableAll() {
		infoEnabled = true;
		debugEnabled = true;
		traceEnabled = true;
	}

	public static void info(String content) {
		if (infoEnabled) {
			Log.i("TD", content);
		}
	}

	public static void debugLog(String content) {
		if (debugEnabled) {
			Log.d("TD", content);
		}
	}

	//打印信息，开启时再打印堆栈调用信息
	public static void error(String content, Throwable e) {
		Log.e("TD", content);
		if (traceEnabled) {
			// Prints via Throwable rather than Log, so e must be non-null once tracing is enabled.
			e.printStackTrace();
		}
	}

	//只打印信息，不打印堆栈
	public static void traceError(String content) {
		if (traceEnabled) {
			Log.e("TD", content);
		}

	}

	public static void err(String content) {
		Log.e("TD", content);
	}

}
