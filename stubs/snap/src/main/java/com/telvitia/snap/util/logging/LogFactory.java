// Replaces the maker's com.telvitia.snap library (no registry serves it): only what this project calls.
package com.telvitia.snap.util.logging;

import android.util.Log;

/**
 * Makes logs that write through android.util.Log. The safe calls never throw.
 */
public class LogFactory
{
	public static ILog Create(final String tag, final String fileName, final String method)
	{
		return new ILog()
		{
			@Override
			public void log(ELogType logType, int level, String text)
			{
				String line = fileName + " " + method + ": " + text;
				if (ELogType.Error == logType)
					Log.e(tag, line);
				else if (ELogType.Warning == logType)
					Log.w(tag, line);
				else
					Log.i(tag, line);
			}
		};
	}

	/** keyValues are name, value pairs appended to the message. */
	public static void safeLog(ILog log, String message, ILog.ELogType logType, int level, Object... keyValues)
	{
		try
		{
			StringBuilder sb = new StringBuilder(message);
			for (int i = 0; i + 1 < keyValues.length; i += 2)
				sb.append(" [").append(keyValues[i]).append(": ").append(keyValues[i + 1]).append(']');
			log.log(logType, level, sb.toString());
		}
		catch (Exception ex)
		{
		}
	}

	public static void safeLogExceptionError(ILog log, Throwable ex, Object... keyValues)
	{
		safeLog(log, String.valueOf(ex), ILog.ELogType.Error, 1, keyValues);
	}

	public static void safeLogExceptionWarning(ILog log, Throwable ex, Object... keyValues)
	{
		safeLog(log, String.valueOf(ex), ILog.ELogType.Warning, 3, keyValues);
	}
}
