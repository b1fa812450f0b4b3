package app.util;

/**
 * Logging sink; every call is a no-op, so arguments are built and discarded.
 */
public final class DebugLog {
	
	public final static void log(String tag, String msg) {
		// logging is disabled
	}

}
