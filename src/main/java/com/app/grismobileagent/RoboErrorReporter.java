package com.app.grismobileagent;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports uncaught exceptions to the vendor server through ExceptionHandler, then hands them on to
 * the handler that was installed before.
 */
public class RoboErrorReporter implements Thread.UncaughtExceptionHandler {

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private RoboErrorReporter(Context context, Thread.UncaughtExceptionHandler previous) {
		mContext = context;
		mPrevious = previous;
	}

	/** Main calls this on every creation; the reporter is installed only once. */
	static void bindReporter(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof RoboErrorReporter) return;
		Thread.setDefaultUncaughtExceptionHandler(new RoboErrorReporter(context.getApplicationContext(), current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter stackTrace = new StringWriter();
			ex.printStackTrace(new PrintWriter(stackTrace));

			final String report = "Version: " + Main.pVersion + "\n"
					+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
					+ "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
					+ "Thread: " + thread.getName() + "\n\n"
					+ stackTrace.toString();
			final String serialNo = Main.getSerialNo(mContext);

			// The network is not allowed on the UI thread; the process is about to end, so the
			// report gets a few seconds at most.
			Thread sender = new Thread(new Runnable() {
				@Override
				public void run() {
					ExceptionHandler.sendError(report, serialNo);
				}
			});
			sender.start();
			sender.join(5000);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
