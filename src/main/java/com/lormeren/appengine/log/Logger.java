package com.lormeren.appengine.log;

import com.lormeren.appengine.http.Reachability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides a Logger that uses the CustomLogger to log in the native system log and, when enabled,
 * Crashlytics to log in the Firebase console.
 *
 * Verbose and debug logs are split into chunks of limited size before being written to the native log.
 */
public class Logger {

	private static final String DEFAULT_TAG = "AELogger";

	/**
	 * Message to be added when not sending a log to Crashlytics
	 */
	private static final String NOT_SENT_TO_CRASHLYTICS_MSG = " // [NOT sent to Crashlytics!]";
	
	/**
	 * Cache keyed by logger name, then by logging class, so each pair maps to one shared instance.
	 * Plain HashMaps with no locking.
	 */
	private static Map<String, Map<String, Logger>> loggers = new HashMap<String, Map<String, Logger>>();
	private static boolean sendLogsToCrashlytics = true;

	private String loggerName;
	private final String loggingClass;
	/**
	 * Maximum number of characters written to the native log in a single line.
	 */
	private final int chunkSize = 3900;

	private Logger(String loggerName, String loggingClass) {
		this.loggerName = loggerName;
		this.loggingClass = loggingClass;
	}

	public void forceLog(boolean force){
		CustomLogger.forceLog(force);
	}
	
	/**
	 * Reachability is checked on a new thread so init returns at once. Until that thread finishes,
	 * CustomLogger keeps its previous intranet setting.
	 */
	public static void init(boolean sendLogsToCrashlytics) {
		Logger.sendLogsToCrashlytics = sendLogsToCrashlytics;
		new Thread(new Runnable() {
			@Override
			public void run() {
				CustomLogger.setIntranetReachable(Reachability.isIntranet());
			}
		}).start();
	}

	public static void setSendLogsToCrashlyticsMode(boolean value) {
		sendLogsToCrashlytics = value;
	}

	public static boolean getSendLogsToCrashlytics() {
		return sendLogsToCrashlytics;
	}

	/**
	 * Returns a Logger that prints logs in the log tagged "AELogger".
	 */
	public static Logger getLogger(String loggingClass) {
		return getLogger(DEFAULT_TAG, loggingClass);
	}
	
	public static Logger getLogger(String loggerName, String loggingClass) {
		Map<String, Logger> namedLoggers;
		if (loggers.containsKey(loggerName)) {
			namedLoggers = loggers.get(loggerName);
		} else {
			namedLoggers = new HashMap<String, Logger>();
			loggers.put(loggerName, namedLoggers);
		}
		
		if (namedLoggers.containsKey(loggingClass)) {
			return namedLoggers.get(loggingClass);
		} else {
			Logger result = new Logger(loggerName, loggingClass);
			namedLoggers.put(loggingClass, result);
			return result;
		}
	}
	
	private String formatMessage(String message) {
		return String.format(Locale.getDefault(), "(%s) %s", loggingClass, message);
	}
	
	private void sendToCrashlytics(String level, String message) {
		FirebaseCrashlytics.getInstance().log(String.format("%s [%s] (%s) %s", level, loggerName, loggingClass, message));
	}

	public void verbose(String message) {
		// Passing two nulls selects the varargs overload instead of calling this method again. A
		// message containing '%' is still parsed as a format string, so "%s" would print "null".
		verbose(message, null, null);
	}

	public void verbose(String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			// Crashlytics gets the whole message, without the marker. Only the native log receives
			// the marker and the split chunks.
			if (!tryToSendToCrashlytics("verbose", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}

			// Just log the message to Crashlytics, but split it into chunks to print in native logger
			for (int i = 0; i < msg.length(); i+=chunkSize) {
				// Example: an 8000-character message is written as chunks 0–3900, 3900–7800 and
				// 7800–8000, each prefixed with the logging class. An empty message writes
				// nothing.
				int end = Math.min(msg.length(), i + chunkSize);
				String chunk = msg.substring(i, end);
				CustomLogger.v(loggerName, formatMessage(chunk));
			}
		} catch(Exception e) {
			// msg is still null here when String.format itself threw, for example on a null
			// message or a bad format specifier.
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}

	public void debug(String message) {
		debug(message, null, null);
	}

	public void debug(String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			if (!tryToSendToCrashlytics("debug", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}

			// Just log the message to Crashlytics, but split it into chunks to print in native logger
			for (int i = 0; i < msg.length(); i+=chunkSize) {
				int end = Math.min(msg.length(), i + chunkSize);
				String chunk = msg.substring(i, end);
				CustomLogger.d(loggerName, formatMessage(chunk));
			}
		} catch(Exception e) {
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}

	public void info(String message) {
		// Passing "" selects the varargs overload rather than recursing into this method.
		// String.format ignores the unused argument.
		info(message, "");
	}
	
	public void info(String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			if (!tryToSendToCrashlytics("info", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}
			
			CustomLogger.i(loggerName, formatMessage(msg));
		} catch(Exception e) {
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}
	
	public void warn(String message) {
		warn(message, "");
	}
	
	public void warn(String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			if (!tryToSendToCrashlytics("warn", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}
			
			CustomLogger.w(loggerName, formatMessage(msg));
		} catch(Exception e) {
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}

	public void error(String message) {
		error(message, "");
	}
	
	public void error(String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			if (!tryToSendToCrashlytics("error", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}

			CustomLogger.e(loggerName, formatMessage(msg));
		} catch(Exception e) {
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}
	
	public void error(Throwable tr, String message, Object ... args) {
		String msg = null;
		try {
			msg = String.format(Locale.getDefault(), message, args);
			if (!tryToSendToCrashlytics("error", msg)) {
				msg = msg + NOT_SENT_TO_CRASHLYTICS_MSG;
			}

			CustomLogger.e(loggerName, formatMessage(msg), tr);
		} catch(Exception e) {
			CustomLogger.e(loggerName, "Error logging message: " + msg);
		}
	}

	/**
	 * False means Crashlytics sending is off; callers then append NOT_SENT_TO_CRASHLYTICS_MSG to
	 * the native log line.
	 */
	private boolean tryToSendToCrashlytics(String level, String msg) {
		if (sendLogsToCrashlytics) {
			sendToCrashlytics(level, msg);
			return true;
		}
		return false;
	}
}
