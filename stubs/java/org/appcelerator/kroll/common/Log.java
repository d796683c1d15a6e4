// Stand-in for Titanium, the host program, which is not part of these sources: only what this
// project calls, written from its calls.
package org.appcelerator.kroll.common;

/**
 * Writes the host's log lines to the standard streams.
 */
public class Log {

	public static void d(String tag, String msg) {
		System.out.println("D/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		System.err.println("E/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		e(tag, msg);
		t.printStackTrace();
	}
}
