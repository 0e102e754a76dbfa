package com.prilavia.util;

import com.prilavia.NativeKernel;
import com.prilavia.config.Config;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class UtlTime {

	/**
	 * Per-thread cache of a SimpleDateFormat, which is not safe to share between threads. The
	 * shared format and zone are re-read on use.
	 */
	private static final class TimestampFormatHolder {
		String dateFormat;
		TimeZone tz;
		DateFormat formatter;

		TimestampFormatHolder() {
			updateFormatter();
		}

		public final String format(Date date) {
			return currentFormatter().format(date);
		}

		final DateFormat currentFormatter() {
			// Reference comparison is cheap on every call. Any setter call that installs a
			// different String or TimeZone instance forces a rebuild, even if its text is equal.
			if (dateFormat != UtlTime.dateFormat || tz != UtlTime.dateFormatTimezone) {
				updateFormatter();
			}
			return formatter;
		}

		private final void updateFormatter() {
			dateFormat = UtlTime.dateFormat;
			tz = UtlTime.dateFormatTimezone;
			formatter = new SimpleDateFormat(dateFormat);
			formatter.setTimeZone(tz);
		}
	}

	private static String dateFormat = "yyyyMMdd-HH:mm:ss.SSS";
	private static TimeZone dateFormatTimezone = TimeZone.getTimeZone("GMT");
	private static ThreadLocal<TimestampFormatHolder> formatters = new ThreadLocal<TimestampFormatHolder>();

	private static final boolean nativeKernelLoaded;

	static {
		// Config may override the defaults above. An invalid pattern throws here and fails class
		// initialisation.
		setTimestampFormat(Config.getValue("nv.time.format", "yyyyMMdd-HH:mm:ss.SSS"));
		setTimestampFormatTimeZone(Config.getValue("nv.time.timezoneformat", "GMT"));

		// try to load the native kernel
		boolean val = false;
		try {
			NativeKernel.initialize();
			val = true;
		} catch (Throwable thrown) { /* nativeKernelLoaded stays false */
		}
		// Must be assigned before USE_NATIVE below, because static initialisers run in textual
		// order.
		nativeKernelLoaded = val;
	}

	/**
	 * Native method which returns the resolution (in nanoseconds) of the native
	 * clock.
	 * 
	 * @return the native clock resolution in nanoseconds
	 */
	private final static native long nativeRes();

	/**
	 * Native method which returns a current epoch timestamp (nanosecond time since
	 * epoch)
	 * 
	 * @return a current epoch timestamp (nanosecond time since epoch)
	 */
	private final static native long nativeNow();

	/**
	 * true if native time is enabled
	 */
	private final static boolean USE_NATIVE = nativeKernelLoaded && Config.getValue("nv.time.usenative", false);

	/**
	 * the base offset epoch time (epoch nanoseconds relative to nanoTime timestamps
	 */
	private final static long bootTimeEpochOffsetInNanos = (System.currentTimeMillis() * 1000000L) - System.nanoTime();
	static {
		if (Config.getValue("nv.native.configtrace", false)) {
			if (USE_NATIVE) {
				System.out.println("NATIVE TIME IS ENABLED (CLOCK RESOLUTION IS " + nativeRes() + "ns)");
			} else {
				System.out.println("NATIVE TIME IS DISABLED (CLOCK RESOLUTION IS RESOLUTION OF System.nanoTime())");
			}
		}
	}

	/**
	 * Returns true if native time is enabled.
	 * 
	 * @return true if native time is enabled.
	 */
	public final static boolean isNativeTimeEnabled() {
		return USE_NATIVE;
	}

	/**
	 * Returns the current time in nanoseconds since epoch. When native time is
	 * enabled the native clock is used, otherwise the time is derived from
	 * {@link System#nanoTime()} relative to the epoch offset captured at startup.
	 * 
	 * @return the system time in nanoseconds since epoch.
	 */
	public final static long now() {
		return USE_NATIVE ? nativeNow() : (bootTimeEpochOffsetInNanos + System.nanoTime());
	}

	/**
	 * Returns the current time in microseconds since epoch, computed from
	 * {@link #now()}.
	 * 
	 * @return the system time in microseconds since epoch.
	 */
	public final static long nowInMicros() {
		// Truncating division. For example, 1,234,567 ns gives 1,234 µs.
		return now() / 1000L;
	}

	/**
	 * Returns the current time in milliseconds since epoch, computed from
	 * {@link #now()}.
	 * 
	 * @return the system time in milliseconds since epoch.
	 */
	public final static long nowInMillis() {
		// Truncating division. For example, 1,234,567 ns gives 1 ms.
		return now() / 1000000L;
	}

	/**
	 * Sets the date format to use for the string representation of timestamps. Must
	 * conform to the format spec required by {@link SimpleDateFormat}.
	 * 
	 * @param dateFormat
	 */
	public final static void setTimestampFormat(String dateFormat) {
		// validates the format before it is stored
		new SimpleDateFormat(dateFormat);
		UtlTime.dateFormat = dateFormat;
	}

	/**
	 * Returns the date format used for the string representation of timestamps.
	 * 
	 * @return the date format.
	 */
	public final static String getTimestampFormat() {
		return dateFormat;
	}

	/**
	 * Sets the timezone used for the date format timezone
	 * 
	 * @param timezone
	 */
	public final static void setTimestampFormatTimeZone(TimeZone timezone) {
		UtlTime.dateFormatTimezone = timezone;
	}

	/**
	 * Sets the timezone used for the date format timezone by name.
	 * 
	 * @param timezone
	 */
	public final static TimeZone setTimestampFormatTimeZone(String timezone) {
		TimeZone toSet = TimeZone.getTimeZone(timezone);
		UtlTime.dateFormatTimezone = toSet;
		return toSet;
	}

	/**
	 * Returns the timezone used for timestamp formatting.
	 * 
	 * @return the timezone.
	 */
	public final static TimeZone getTimestampFormatTimeZone() {
		return UtlTime.dateFormatTimezone;
	}

	/**
	 * Returns the a SimpleDateFormat instance configured with the timestamp date
	 * format {@link #getTimestampFormat()} and the timestamp timezone
	 * {@link #getTimestampFormatTimeZone()}.
	 * 
	 * @return the a SimpleDateFormat instance configured with the timestamp date
	 *         format and timezone.
	 * @see #setTimestampFormat(String)
	 * @see #setTimestampFormatTimeZone(String)
	 */
	public final static DateFormat getTimestampFormatter() {
		// A new instance on each call, so the caller may keep it or share it across its own thread
		// without affecting the cached formatters.
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone(dateFormatTimezone);
		return df;
	}

	/**
	 * Formats a date to a string.
	 * 
	 * @param date
	 *            the date to format
	 * 
	 * @return the string-formatted date.
	 */
	public final static String format(Date date) {
		TimestampFormatHolder holder = formatters.get();
		if (holder == null) {
			holder = new TimestampFormatHolder();
			formatters.set(holder);
		}
		return holder.format(date);
	}

	/**
	 * Parses a timestamp string representation as a date.
	 * 
	 * @param timestamp
	 *            the timestamp string to parse.
	 * @return the parsed date
	 * @throws ParseException
	 * @see #format(Date)
	 */
	public final static Date parse(String timestamp) throws ParseException {
		TimestampFormatHolder holder = formatters.get();
		if (holder == null) {
			holder = new TimestampFormatHolder();
			formatters.set(holder);
		}
		return holder.currentFormatter().parse(timestamp);
	}

	/**
	 * Returns the cached timestamp formatter.
	 * 
	 * @return the cached timestamp formatter.
	 * @see #format(Date)
	 * @see #parse(String)
	 */
	public final static DateFormat getCachedTimestampFormatter() {
		TimestampFormatHolder holder = formatters.get();
		if (holder == null) {
			holder = new TimestampFormatHolder();
			formatters.set(holder);
		}
		return holder.currentFormatter();
	}

	/**
	 * Clears the cached formatter used for {@link #format(Date)} and
	 * {@link #parse(String)} operations.
	 * 
	 */
	public final static void cleanupFormatter() {
		// Only the calling thread's holder is removed. The next format or parse on this thread
		// builds a new one.
		formatters.remove();
	}

	/**
	 * Prints the current timestamp.
	 * 
	 * @param args
	 */
	public final static void main(String[] args) {
		setTimestampFormatTimeZone(Calendar.getInstance().getTimeZone());
		long now = now();
		// The microsecond digits below the millisecond field. For example, now = 5,123,456,789 ns
		// prints the milliseconds as .123 and then 456.
		long micros = (now / 1000L) % 1000;
		System.out.println("Time: " + getTimestampFormatter().format(new Date(now / 1000000L))
				+ String.format("%03d", micros));
	}
}
