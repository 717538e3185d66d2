/*
 * Static logging front end over android.util.Log in which each call is gated by its
 * DpsLogCategory. Every method returns at once when the category is disabled. Otherwise it formats
 * the message with createFormattedString and logs under the category's tag. The v and d overloads
 * do nothing even when the category is enabled, although callers still build their arguments.
 * toast also writes a warning and shows the text in a long Toast through the application context.
 */
package com.evlaria.vector.free01.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.evlaria.vector.free01.MainApplication;

import java.util.Locale;

/**
 * A utility class for App logging. Modeled after the normal Android logging, but wraps calls to enable/disable logging for specific categories.
 * Note that the VERBOSE and DEBUG levels log nothing.
 */
public final class DpsLog
{
	/**
	 * The body is empty whether or not the category is enabled.
	 */
	public static void v(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			// no-op
		}
	}

	public static void d(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			// no-op
		}
	}

	public static void i(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			// Passes the throwable along so Log appends its stack trace.
			Log.i(category.getTag(), createFormattedString(logStatement, args), tr);
		}
	}

	public static void w(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), createFormattedString(logStatement, args), tr);
		}
	}

	public static void e(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(), createFormattedString(logStatement, args), tr);
		}
	}

	public static void wtf(DpsLogCategory category, Throwable tr, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.wtf(category.getTag(), createFormattedString(logStatement, args), tr);
		}
	}

	public static void v(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			// no-op
		}
	}

	public static void d(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			// no-op
		}
	}

	public static void i(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.i(category.getTag(), createFormattedString(logStatement, args));
		}
	}

	public static void w(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.w(category.getTag(), createFormattedString(logStatement, args));
		}
	}

	public static void e(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(), createFormattedString(logStatement, args));
		}
	}

	public static void wtf(DpsLogCategory category, String logStatement, Object... args)
	{
		if (category.isEnabled())
		{
			Log.wtf(category.getTag(), createFormattedString(logStatement, args));
		}
	}

	/**
	 * Logs an empty message, so the throwable's stack trace is the only content.
	 */
	public static void e(DpsLogCategory category, Throwable ex)
	{
		if (category.isEnabled())
		{
			Log.e(category.getTag(), "", ex);
		}
	}

	public static void w(DpsLogCategory category, Throwable ex)
	{
		if (category.isEnabled())
		{
			// The Log.w overload that takes only a tag and a throwable.
			Log.w(category.getTag(), ex);
		}
	}

	/**
	 * Used for debugging scenarios. DO NOT USE TOASTS FOR NORMAL LOGGING.
	 */
	public static void toast(DpsLogCategory category, String logStatement, Object... args)
	{
		// Unlike the other methods, toast accepts a null category and does nothing.
		if (category != null && category.isEnabled())
		{
			String formattedString = null;

			if (logStatement != null)
			{
				formattedString = createFormattedString(logStatement, args);
			}

			Log.w(category.getTag(), formattedString);
			// A Toast appears only when there is formatted text.
			if (formattedString != null)
			{
				Toast.makeText(MainApplication.getAppContext(), formattedString, Toast.LENGTH_LONG).show();
			}
		}
	}

	private static String createFormattedString(String logStatement, Object... args)
	{
		String formatString;

		try
		{
			// Locale.US keeps number formatting the same on every device.
			formatString = String.format(Locale.US, logStatement, args);
		}
		catch (Exception ex)
		{
			// A bad format never throws to the caller; for example, "%d" given a String logs the
			// IllegalFormatConversionException text in place of the message.
			formatString = ex.toString();
		}

		return formatString;
	}

	private DpsLog()
	{
		// We don't want this class to be instantiated
	}
}
