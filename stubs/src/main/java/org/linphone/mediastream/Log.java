// Stand-in for the SIP engine's logger: writes through android.util.Log.
package org.linphone.mediastream;

/** Logs its arguments joined by spaces; a Throwable among them is logged with its stack trace. */
public final class Log {
	private static volatile String tag = "SipEngine";
	private static volatile boolean debug;

	private Log() {
	}

	/** LinphoneCoreFactory.setDebugMode: debug lines are written only while it is on. */
	public static void setDebug(boolean enable, String name) {
		debug = enable;
		if (name != null) tag = name;
	}

	public static void d(Object... args) {
		if (debug) android.util.Log.d(tag, text(args), error(args));
	}

	public static void i(Object... args) {
		android.util.Log.i(tag, text(args), error(args));
	}

	public static void w(Object... args) {
		android.util.Log.w(tag, text(args), error(args));
	}

	public static void e(Object... args) {
		android.util.Log.e(tag, text(args), error(args));
	}

	private static String text(Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (Object o : args) {
			if (o instanceof Throwable) continue;
			if (sb.length() > 0) sb.append(' ');
			sb.append(o);
		}
		return sb.toString();
	}

	private static Throwable error(Object[] args) {
		for (Object o : args)
			if (o instanceof Throwable) return (Throwable) o;
		return null;
	}
}
