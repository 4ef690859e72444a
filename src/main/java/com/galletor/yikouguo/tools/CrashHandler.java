/*
 * Process-wide singleton that handles uncaught exceptions. init stores the context, remembers the
 * handler installed before it and installs itself. On a crash it writes a log file with package,
 * device, thread and stack trace, then passes the exception on to the remembered handler. A
 * failure while writing is only logged, so the hand-off still happens.
 */
package com.galletor.yikouguo.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galletor.yikouguo.common.FinalVarible;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志：写入 <外部存储>/YIkouGuo/crashlog/，然后交给之前的处理器。
 * It never ends the process itself.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static CrashHandler instance;

	private Context mContext;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private CrashHandler() {
	}

	public void init(Context context) {
		// The context is read only for the package name in the log.
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// init twice must not make this handler its own predecessor
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashLog(thread, ex);
		} catch (Throwable e) {
			Log.e(TAG, "crash log not written", e);
		}
		// With no earlier handler the crash is only logged here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		}
	}

	private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		// Millisecond precision gives crashes in the same second separate files, and Locale.US
		// keeps the digits ASCII.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
		PrintWriter writer = new PrintWriter(new FileWriter(new FileUtil().CreateSDFile(FinalVarible.Log_PATH + name)));
		try {
			writer.println("time: " + now);
			writer.println("package: " + (mContext != null ? mContext.getPackageName() : ""));
			writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
		} finally {
			// finally closes the file even if writing the trace throws.
			writer.close();
		}
	}

}
