/*
 * One shared logger: init sets the minimum priority and tag, and every call goes through log,
 * which drops lower priorities and appends stack traces.
 */
package cn.milalia.recorder;

import android.content.Context;
import android.util.Log;

/** SDK日志，按优先级输出到android.util.Log */
public class Logger {
	private static Logger instance = new Logger();
	private String tag = "MilaLia";
	/**
	 * VERBOSE prints all priorities until init sets another level.
	 */
	private int level = Log.VERBOSE;

	public static Logger getInstance() {
		return instance;
	}

	/** level is the lowest android.util.Log priority that is printed. */
	public static void init(Context context, int level, String tag) {
		instance.level = level;
		// A null tag keeps the current tag.
		if (tag != null) {
			instance.tag = tag;
		}
	}

	private void log(int priority, String msg, Throwable t) {
		if (priority >= level) {
			// With level WARN, warn prints but debug and info are dropped.
			Log.println(priority, tag, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
		}
	}

	public void debug(String msg) {
		log(Log.DEBUG, msg, null);
	}

	public void info(String msg) {
		log(Log.INFO, msg, null);
	}

	public void warn(Throwable t) {
		log(Log.WARN, String.valueOf(t), t);
	}
}
