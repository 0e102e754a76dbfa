package com.prilavia.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides helper methods for working with byte and time units. You can parse strings such as "8 GB" into
 * a given {@link ByteUnit} or {@link TimeUnit} ("8 GB" -> 8589934592 bytes).
 */
public class UtlUnit {
    /**
     * Tags the kind of quantity a value carries: a byte size, a duration, or a bare number with no
     * unit.
     */
    public enum Unit {
        /** Unit represents bytes */
        Bytes,
        /** Unit represents time */
        Time,
        /** No unit specified (plain number) */
        None
    }

    /**
     * Represents byte units.
     */
    public static enum ByteUnit {
        /**
         * Each constant's power is its exponent of 1024, so the declaration order must keep the
         * largest unit last for maxUnit() and keep fromPower() in step with it.
         */
        Bytes(0, "B"), Kilobytes(1, "KB"), Megabytes(2, "MB"), Gigabytes(3, "GB"), Terabytes(4, "TB"), Petabytes(5, "PB");
        final int power;
        final String shortName;
        final BigDecimal multiplier;

        ByteUnit(int power, String shortName) {
            this.power = power;
            this.shortName = shortName;
            // Binary multiples, e.g. Gigabytes gives 1024^3 = 1073741824. Because every multiplier
            // is a power of two, BigDecimal.divide by it always terminates and never throws for a
            // non-terminating quotient.
            this.multiplier = BigDecimal.valueOf(1024).pow(power);
        }

        /**
         * Inverse of the power field. It returns null for any power outside 0..5, so callers must
         * clamp first, as readableBytesSize() does with maxUnit().
         */
        static ByteUnit fromPower(int power) {
            switch (power) {
            case 0:
                return Bytes;
            case 1:
                return Kilobytes;
            case 2:
                return Megabytes;
            case 3:
                return Gigabytes;
            case 4:
                return Terabytes;
            case 5:
                return Petabytes;
            default:
                return null;
            }
        }

        /**
         * The lookup is case-insensitive because the suffix is lower-cased before the get. It
         * returns null for an unknown suffix instead of throwing.
         */
        static ByteUnit get(String suffix) {
            return bytesLookup.get(suffix.toLowerCase());
        }

        /**
         * This relies on the enum declaring the largest unit last.
         */
        static ByteUnit maxUnit() {
            return values()[values().length - 1];
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            return shortName;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so the key lists printed in error messages read in
     * unit order. Keys must be lower case because get() lower-cases the suffix before the lookup.
     */
    private static final LinkedHashMap<String, ByteUnit> bytesLookup = new LinkedHashMap<String, ByteUnit>();
    static {
        bytesLookup.put("b", ByteUnit.Bytes);
        bytesLookup.put("byte", ByteUnit.Bytes);
        bytesLookup.put("bytes", ByteUnit.Bytes);

        bytesLookup.put("k", ByteUnit.Kilobytes);
        bytesLookup.put("kb", ByteUnit.Kilobytes);
        bytesLookup.put("kilobyte", ByteUnit.Kilobytes);
        bytesLookup.put("kilobytes", ByteUnit.Kilobytes);

        bytesLookup.put("m", ByteUnit.Megabytes);
        bytesLookup.put("mb", ByteUnit.Megabytes);
        bytesLookup.put("megabyte", ByteUnit.Megabytes);
        bytesLookup.put("megabytes", ByteUnit.Megabytes);

        bytesLookup.put("g", ByteUnit.Gigabytes);
        bytesLookup.put("gb", ByteUnit.Gigabytes);
        bytesLookup.put("gigabyte", ByteUnit.Gigabytes);
        bytesLookup.put("gigabytes", ByteUnit.Gigabytes);

        bytesLookup.put("t", ByteUnit.Terabytes);
        bytesLookup.put("tb", ByteUnit.Terabytes);
        bytesLookup.put("terabyte", ByteUnit.Terabytes);
        bytesLookup.put("terabytes", ByteUnit.Terabytes);

        bytesLookup.put("p", ByteUnit.Petabytes);
        bytesLookup.put("pb", ByteUnit.Petabytes);
        bytesLookup.put("petabyte", ByteUnit.Petabytes);
        bytesLookup.put("petabytes", ByteUnit.Petabytes);
    }

    /**
     * Single-letter duration suffixes are matched case-sensitively before the case-insensitive
     * words. For example, "M" does not match "m", lower-cases to "m", finds nothing in
     * durationLookup and is rejected. "ms" is absent from the single-letter map, so it falls
     * through to milliseconds instead of minutes.
     */
    private static final LinkedHashMap<String, TimeUnit> durationLookup = new LinkedHashMap<String, TimeUnit>();
    private static final LinkedHashMap<String, TimeUnit> caseSensitiveDurationLookup = new LinkedHashMap<String, TimeUnit>();
    static {
        caseSensitiveDurationLookup.put("d", TimeUnit.DAYS);
        caseSensitiveDurationLookup.put("h", TimeUnit.HOURS);
        caseSensitiveDurationLookup.put("m", TimeUnit.MINUTES);
        caseSensitiveDurationLookup.put("s", TimeUnit.SECONDS);

        durationLookup.put("day", TimeUnit.DAYS);
        durationLookup.put("days", TimeUnit.DAYS);
        durationLookup.put("hour", TimeUnit.HOURS);
        durationLookup.put("hours", TimeUnit.HOURS);
        durationLookup.put("minute", TimeUnit.MINUTES);
        durationLookup.put("minutes", TimeUnit.MINUTES);
        durationLookup.put("second", TimeUnit.SECONDS);
        durationLookup.put("seconds", TimeUnit.SECONDS);
        durationLookup.put("ms", TimeUnit.MILLISECONDS);
        durationLookup.put("millisecond", TimeUnit.MILLISECONDS);
        durationLookup.put("milliseconds", TimeUnit.MILLISECONDS);
        durationLookup.put("microsecond", TimeUnit.MICROSECONDS);
        durationLookup.put("microseconds", TimeUnit.MICROSECONDS);
        durationLookup.put("nanosecond", TimeUnit.NANOSECONDS);
        durationLookup.put("nanoseconds", TimeUnit.NANOSECONDS);
    }

    /**
     * Group 1 is any run of sign characters, group 2 is digits with ',' and '.', and group 3 is
     * letters and whitespace. The pattern is applied with find(), so text before the number or
     * after the letters is ignored. A string with no letters after the number, such as "1024",
     * does not match at all.
     */
    static private final Pattern byteStringPattern = Pattern.compile("([+-]*)([\\d,.]+)([\\sa-zA-Z]+)",
        Pattern.CASE_INSENSITIVE);

    /**
     * This is like the byte pattern but has no sign group, so a leading '-' is skipped by find()
     * and the parsed duration is positive.
     */
    static private final Pattern durationStringPattern = Pattern.compile("([\\d,.]+)([\\sa-zA-Z]+)",
        Pattern.CASE_INSENSITIVE);

    /**
     * Builds a readable bytes size string from the specified byte size.
     * 
     * @param size
     *            The size of the number bytes to express as a string.
     * 
     * @return Returns the readable size representation.
     */
    public static String readableBytesSize(long size) {
        // Handles zero separately because log10(0) is negative infinity.
        if (size == 0) return "0B";
        // Picks the largest power of 1024 not exceeding size, capped at Petabytes. For example,
        // 1536 gives log10(1536)/log10(1024) ≈ 1.06, so the power is 1 and the unit is KB.
        final int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), ByteUnit.maxUnit().power);
        // Scales to the chosen unit with at most one decimal and grouping commas. For example,
        // 1536 becomes "1.5KB", and 1024^6 bytes prints as "1,024PB" because of the cap.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + "" + ByteUnit.fromPower(digitGroups);
    }

    /**
     * Parses a string expressed in bytes (e.g. "1Kb", "1 megabyte", "5 TB") and converts the
     * value to another unit of bytes. Note that by parsing strings only, this
     * method perhaps is not an efficient means of converting byte units but
     * provides convenience when working with string expressions of bytes.
     * 
     * @param size
     *            The size expressed in bytes to convert from. The string must
     *            specify one of the recognized byte unit suffixes (case insensitive).
     * @param targetUnit
     *            The target bytes unit for the conversion.
     * 
     * @return Returns the number value in the target unit.
     * 
     * @throws IllegalArgumentException
     *             If the source string does not specify a recognized byte unit
     *             (case-insensitive)
     */
    public static double parseBytes(String size, ByteUnit targetUnit) {
        // Passes Bytes as the default unit, so a string without a unit suffix, such as "512", is
        // read as 512 bytes.
        return parseBytes(size, ByteUnit.Bytes, targetUnit);
    }

    /**
     * Parses a string expressed in bytes (e.g. "1Kb", "1 megabyte", "5 TB") and converts the
     * value to another unit of bytes. Note that by parsing strings only, this
     * method perhaps is not an efficient means of converting byte units but
     * provides convenience when working with string expressions of bytes.
     * 
     * @param size
     *            The size expressed in bytes to convert from. The string must
     *            specify one of the recognized byte unit suffixes (case insensitive).
     * @param defaultUnit
     *            The byte unit used when the string cannot be parsed as number and unit.
     * @param targetUnit
     *            The target bytes unit for the conversion.
     * 
     * @return Returns the number value in the target unit.
     * 
     * @throws IllegalArgumentException
     *             If the source string does not specify a recognized byte unit
     *             (case-insensitive) or does not contain a number.
     */
    public static double parseBytes(String size, ByteUnit defaultUnit, ByteUnit targetUnit) {
        // The default unit applies only when the pattern finds no number-and-letters match. In
        // that case the whole input is treated as the number.
        Matcher matcher = byteStringPattern.matcher(size);
        String signStr = null;
        String number = null;
        String unitStr = defaultUnit.shortName;
        if (matcher.find()) {
            signStr = matcher.group(1);
            number = matcher.group(2);
            unitStr = matcher.group(3);
            if (unitStr == null) unitStr = defaultUnit.shortName;
        } else {
            // An input such as "abc" reaches BigDecimal below and fails there with a
            // NumberFormatException, which is an IllegalArgumentException.
            number = size;
        }

        int sign = 1;
        // Only a sign group that is exactly "-" negates the value. Any other sign text leaves the
        // value positive.
        if (signStr != null && "-".equals(signStr)) {
            sign = -1;
        }

        // Group 3 includes whitespace, so "8 GB" yields " GB". The trim is needed before the
        // lookup.
        unitStr = unitStr.trim();
        ByteUnit unit = ByteUnit.get(unitStr);
        if (unit == null) {
            throw new IllegalArgumentException("'" + unitStr + "' is not a recognized byte unit ... expected one of " + bytesLookup.keySet()
                + " (case insensitive)");
        }
        if (number == null || number.trim().length() == 0) {
            throw new IllegalArgumentException("'" + size + "' is not a valid number of bytes expected #,###.# [" + bytesLookup.keySet() + "]");
        }

        // Grouping commas are removed before the BigDecimal parse, so "1,024 KB" parses as 1024.
        BigDecimal bytes = new BigDecimal(number.replace(",", ""));
        // The arithmetic stays exact in BigDecimal until the final double. For example, "8 GB" to
        // Bytes is 8 * 1073741824 / 1 = 8589934592, and "1536 KB" to Megabytes is 1536 * 1024 /
        // 1048576 = 1.5.
        return bytes.multiply(unit.multiplier).divide(targetUnit.multiplier).doubleValue() * sign;
    }

    /**
     * Converts from one byte unit to another.
     * 
     * @param sourceUnits
     *            The source size of the bytes being converted.
     * @param sourceUnit
     *            The unit for the sourceUnits parameter.
     * @param targetUnit
     *            The target unit to convert the byte count to.
     * 
     * @return Returns the number of target units represented in size bytes.
     */
    public static double convertBytes(final double sourceUnits, final ByteUnit sourceUnit, final ByteUnit targetUnit) {
        // The magnitude is converted and the sign is reapplied afterwards, matching how
        // parseBytes() handles a negative value.
        double adjustedSourceUnits = sourceUnits;
        int sign = 1;
        if (sourceUnits < 0) {
            adjustedSourceUnits *= -1d;
            sign = -1;
        }
        // Built from the double's decimal string form, so 0.1 becomes exactly 0.1 and not the
        // binary expansion of the double. Division by the target multiplier always terminates
        // because it is a power of 1024.
        BigDecimal bytes = new BigDecimal("" + adjustedSourceUnits);
        return bytes.multiply(sourceUnit.multiplier).divide(targetUnit.multiplier).doubleValue() * sign;
    }

    /**
     * Returns the byte count for the supplied readable size string (i.e.
     * 1Kb, 10MB, 12 terabytes). This is a helper for
     * {@link #parseBytes(String, ByteUnit)} that decodes and converts a string
     * to the number of bytes specified in the string.
     * 
     * @param s
     *            The size string to convert to number of bytes.
     * 
     * @return Returns the number of bytes in the supplied size string.
     */
    public static long toNumBytes(final String s) {
        // The cast truncates toward zero, so "1.5 B" gives 1. A size beyond Long.MAX_VALUE bytes
        // saturates at Long.MAX_VALUE.
        return (long) parseBytes(s, ByteUnit.Bytes);
    }

    //
    // Duration helpers
    //

    /**
     * Parses a string expressed in the specified duration {@link TimeUnit}
     * (e.g. "125ms", "100 milliseconds", "5d", "3000 minutes") and converts the
     * value to another duration unit.
     * 
     * @param duration
     *            The duration to convert to the target unit expressed in the
     *            default unit. A unit in the string must be one of the
     *            recognized duration units (case sensitive or
     *            case insensitive).
     * @param defaultUnit
     *            The default duration unit for the source value (does not need
     *            to be supplied in the duration string). If a default unit is
     *            not supplied it is expected that the duration string contains
     *            the source duration unit specifier.
     * @param targetUnit
     *            The target duration unit for the conversion.
     * 
     * @return Returns the number value in the target unit.
     * 
     * @throws IllegalArgumentException
     *             If the duration string specifies an unrecognized duration
     *             unit, or specifies no unit and no default source unit is supplied.
     */
    public static final double parseDuration(final String duration, final TimeUnit defaultUnit, final TimeUnit targetUnit) {
        // Both checks run before matching so that a null gives a clear message rather than a
        // NullPointerException. A null defaultUnit is allowed here and is checked after parsing.
        if (duration == null) {
            throw new IllegalArgumentException("duration cannot be null");
        }
        if (targetUnit == null) {
            throw new IllegalArgumentException("Target unit cannot be null");
        }

        Matcher matcher = durationStringPattern.matcher(duration);
        String number = null;
        // Starts from the default unit. It is replaced only when the string carries a non-blank
        // unit, so "250" with a default of MILLISECONDS means 250 ms.
        TimeUnit durationUnit = defaultUnit;
        if (matcher.find()) {
            number = matcher.group(1);
            String unitStr = matcher.group(2);
            // The trim also strips whitespace between the number and the unit, so "5 d" and "5d"
            // are equal. A group of only spaces keeps the default unit.
            if (unitStr != null && (unitStr = unitStr.trim()).length() > 0) {
                durationUnit = caseSensitiveDurationLookup.get(unitStr);
                if (durationUnit == null) {
                    durationUnit = durationLookup.get(unitStr.toLowerCase());
                }
                if (durationUnit == null) {
                    throw new IllegalArgumentException("'" + unitStr
                        + "' is not a valid duration unit. Expected one of " + caseSensitiveDurationLookup.keySet() + " (case sensitive) or "
                        + durationLookup.keySet() + " (case insensitive)");
                }
            }
        } else {
            // With no letters present, the whole string is the number, for example "1500". Text
            // that is not numeric fails later in the BigDecimal parse.
            number = duration;
        }
        // This fires only when the string has no unit and no default unit was supplied.
        if (durationUnit == null) {
            throw new IllegalArgumentException("'" + duration
                + "' does not specify a time unit and no default time unit supplied. Expected duration to end with one of "
                + caseSensitiveDurationLookup.keySet() + " (case sensitive) or " + durationLookup.keySet() + " (case insensitive)");
        }

        if (number == null || number.trim().length() == 0) {
            throw new IllegalArgumentException("'" + duration
                + "' is not a valid duration string. Expected #,###.# [" + caseSensitiveDurationLookup.keySet()
                + " (case sensitive) or " + durationLookup.keySet() + " (case insensitive)");
        }

        // Commas are removed so that "3,000 minutes" parses as 3000. The value becomes a double
        // before conversion, so very large counts may lose precision.
        return convertDuration(new BigDecimal(number.replace(",", "")).doubleValue(), durationUnit, targetUnit);
    }

    /**
     * Converts from one duration unit to another.
     * 
     * @param sourceDuration
     *            The duration to convert expressed as a number of
     *            sourceTimeUnit's.
     * @param sourceTimeUnit
     *            The source duration unit for the sourceDuration parameter.
     * @param targetTimeUnit
     *            The target duration unit for the conversion.
     * 
     * @return Returns the number of target units represented in
     *         sourceDuration source duration units.
     */
    public static final double convertDuration(double sourceDuration, TimeUnit sourceTimeUnit, TimeUnit targetTimeUnit) {
        // The result is a double, so a conversion to a coarser unit keeps its fraction instead of
        // truncating the way TimeUnit.convert does. For example, 90 MINUTES to HOURS gives 1.5,
        // and 3 HOURS to MINUTES gives 180.
        switch (sourceTimeUnit) {
        case DAYS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration;
            case HOURS:
                // Factors come from TimeUnit with an argument of 1, so each multiply or divide
                // uses the exact integral ratio. For example, DAYS to SECONDS multiplies by 86400.
                return sourceDuration * TimeUnit.DAYS.toHours(1l);
            case MINUTES:
                return sourceDuration * TimeUnit.DAYS.toMinutes(1l);
            case SECONDS:
                return sourceDuration * TimeUnit.DAYS.toSeconds(1l);
            case MILLISECONDS:
                return sourceDuration * TimeUnit.DAYS.toMillis(1l);
            case MICROSECONDS:
                return sourceDuration * TimeUnit.DAYS.toMicros(1l);
            case NANOSECONDS:
                return sourceDuration * TimeUnit.DAYS.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case HOURS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toHours(1l);
            case HOURS:
                return sourceDuration;
            case MINUTES:
                return sourceDuration * TimeUnit.HOURS.toMinutes(1l);
            case SECONDS:
                return sourceDuration * TimeUnit.HOURS.toSeconds(1l);
            case MILLISECONDS:
                return sourceDuration * TimeUnit.HOURS.toMillis(1l);
            case MICROSECONDS:
                return sourceDuration * TimeUnit.HOURS.toMicros(1l);
            case NANOSECONDS:
                return sourceDuration * TimeUnit.HOURS.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case MINUTES:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toMinutes(1l);
            case HOURS:
                return sourceDuration / TimeUnit.HOURS.toMinutes(1l);
            case MINUTES:
                return sourceDuration;
            case SECONDS:
                return sourceDuration * TimeUnit.MINUTES.toSeconds(1l);
            case MILLISECONDS:
                return sourceDuration * TimeUnit.MINUTES.toMillis(1l);
            case MICROSECONDS:
                return sourceDuration * TimeUnit.MINUTES.toMicros(1l);
            case NANOSECONDS:
                return sourceDuration * TimeUnit.MINUTES.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case SECONDS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toSeconds(1l);
            case HOURS:
                return sourceDuration / TimeUnit.HOURS.toSeconds(1l);
            case MINUTES:
                return sourceDuration / TimeUnit.MINUTES.toSeconds(1l);
            case SECONDS:
                return sourceDuration;
            case MILLISECONDS:
                return sourceDuration * TimeUnit.SECONDS.toMillis(1l);
            case MICROSECONDS:
                return sourceDuration * TimeUnit.SECONDS.toMicros(1l);
            case NANOSECONDS:
                return sourceDuration * TimeUnit.SECONDS.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case MILLISECONDS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toMillis(1l);
            case HOURS:
                return sourceDuration / TimeUnit.HOURS.toMillis(1l);
            case MINUTES:
                return sourceDuration / TimeUnit.MINUTES.toMillis(1l);
            case SECONDS:
                return sourceDuration / TimeUnit.SECONDS.toMillis(1l);
            case MILLISECONDS:
                return sourceDuration;
            case MICROSECONDS:
                return sourceDuration * TimeUnit.MILLISECONDS.toMicros(1l);
            case NANOSECONDS:
                return sourceDuration * TimeUnit.MILLISECONDS.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case MICROSECONDS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toMicros(1l);
            case HOURS:
                return sourceDuration / TimeUnit.HOURS.toMicros(1l);
            case MINUTES:
                return sourceDuration / TimeUnit.MINUTES.toMicros(1l);
            case SECONDS:
                return sourceDuration / TimeUnit.SECONDS.toMicros(1l);
            case MILLISECONDS:
                return sourceDuration / TimeUnit.MILLISECONDS.toMicros(1l);
            case MICROSECONDS:
                return sourceDuration;
            case NANOSECONDS:
                return sourceDuration * TimeUnit.MICROSECONDS.toNanos(1l);
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        case NANOSECONDS:
            switch (targetTimeUnit) {
            case DAYS:
                return sourceDuration / TimeUnit.DAYS.toNanos(1l);
            case HOURS:
                return sourceDuration / TimeUnit.HOURS.toNanos(1l);
            case MINUTES:
                return sourceDuration / TimeUnit.MINUTES.toNanos(1l);
            case SECONDS:
                return sourceDuration / TimeUnit.SECONDS.toNanos(1l);
            case MILLISECONDS:
                return sourceDuration / TimeUnit.MILLISECONDS.toNanos(1l);
            case MICROSECONDS:
                return sourceDuration / TimeUnit.MICROSECONDS.toNanos(1l);
            case NANOSECONDS:
                return sourceDuration;
            default:
                throw new RuntimeException("Illegal target unit: " + targetTimeUnit);
            }
        default:
            throw new RuntimeException("Illegal source unit: " + sourceTimeUnit);
        }
    }

    /**
     * Returns a formatted duration.
     */
    public static final String formatDuration(double duration, TimeUnit unit) {
        // Shows one decimal place.
        return formatDuration(duration, unit, 1);
    }

    /**
     * Returns a formatted duration.
     */
    public static final String formatDuration(double duration, TimeUnit unit, int decimalPoints) {
        // The duration is peeled into whole days, hours, minutes and so on, down to the given
        // unit. Only the finest field keeps the fractional remainder, and units coarser than the
        // input never receive a fraction.
        double days = 0;
        double hours = 0;
        double minutes = 0;
        double seconds = 0;
        double millis = 0;
        double micros = 0;
        double nanos = 0;
        switch (unit) {
        case DAYS:
            days = duration;
            break;
        case HOURS:
            // Each step casts to long, takes the whole count of the larger unit, then subtracts it
            // in the source unit. For example, 90061 SECONDS gives 1 day and leaves 3661, then 1
            // hour leaves 61, then 1 minute leaves seconds = 1.
            days = TimeUnit.HOURS.toDays((long) duration);
            duration -= TimeUnit.DAYS.toHours((long) days);
            hours = duration;
            break;
        case MINUTES:
            days = TimeUnit.MINUTES.toDays((long) duration);
            duration -= TimeUnit.DAYS.toMinutes((long) days);
            hours = TimeUnit.MINUTES.toHours((long) duration);
            duration -= TimeUnit.HOURS.toMinutes((long) hours);
            minutes = duration;
            break;
        case SECONDS:
            days = TimeUnit.SECONDS.toDays((long) duration);
            duration -= TimeUnit.DAYS.toSeconds((long) days);
            hours = TimeUnit.SECONDS.toHours((long) duration);
            duration -= TimeUnit.HOURS.toSeconds((long) hours);
            minutes = TimeUnit.SECONDS.toMinutes((long) duration);
            duration -= TimeUnit.MINUTES.toSeconds((long) minutes);
            seconds = duration;
            break;
        case MILLISECONDS:
            days = TimeUnit.MILLISECONDS.toDays((long) duration);
            duration -= TimeUnit.DAYS.toMillis((long) days);
            hours = TimeUnit.MILLISECONDS.toHours((long) duration);
            duration -= TimeUnit.HOURS.toMillis((long) hours);
            minutes = TimeUnit.MILLISECONDS.toMinutes((long) duration);
            duration -= TimeUnit.MINUTES.toMillis((long) minutes);
            seconds = TimeUnit.MILLISECONDS.toSeconds((long) duration);
            duration -= TimeUnit.SECONDS.toMillis((long) seconds);
            millis = duration;
            break;
        case MICROSECONDS:
            days = TimeUnit.MICROSECONDS.toDays((long) duration);
            duration -= TimeUnit.DAYS.toMicros((long) days);
            hours = TimeUnit.MICROSECONDS.toHours((long) duration);
            duration -= TimeUnit.HOURS.toMicros((long) hours);
            minutes = TimeUnit.MICROSECONDS.toMinutes((long) duration);
            duration -= TimeUnit.MINUTES.toMicros((long) minutes);
            seconds = TimeUnit.MICROSECONDS.toSeconds((long) duration);
            duration -= TimeUnit.SECONDS.toMicros((long) seconds);
            millis = TimeUnit.MICROSECONDS.toMillis((long) duration);
            duration -= TimeUnit.MILLISECONDS.toMicros((long) millis);
            micros = duration;
            break;
        case NANOSECONDS:
            days = TimeUnit.NANOSECONDS.toDays((long) duration);
            duration -= TimeUnit.DAYS.toNanos((long) days);
            hours = TimeUnit.NANOSECONDS.toHours((long) duration);
            duration -= TimeUnit.HOURS.toNanos((long) hours);
            minutes = TimeUnit.NANOSECONDS.toMinutes((long) duration);
            duration -= TimeUnit.MINUTES.toNanos((long) minutes);
            seconds = TimeUnit.NANOSECONDS.toSeconds((long) duration);
            duration -= TimeUnit.SECONDS.toNanos((long) seconds);
            millis = TimeUnit.NANOSECONDS.toMillis((long) duration);
            duration -= TimeUnit.MILLISECONDS.toNanos((long) millis);
            micros = TimeUnit.NANOSECONDS.toMicros((long) duration);
            duration -= TimeUnit.MICROSECONDS.toNanos((long) micros);
            nanos = duration;
            break;
        }
        // Only the largest non-zero field is shown, plus the next field as a fraction. The example
        // above prints 1 + 1/24 ≈ 1.04, shown as "1.0d". Smaller fields are dropped from the
        // output.
        if (days > 0) {
            double elapsed = days + (hours / 24d);
            // decimalPoints is spliced into the format string, so 2 gives "%.2fd". The unit letter
            // follows the number directly.
            return String.format("%." + decimalPoints + "fd", new Object[] { new Double(elapsed) });
        } else if (hours > 0) {
            double elapsed = hours + (minutes / (double) 60);
            return String.format("%." + decimalPoints + "fh", new Object[] { new Double(elapsed) });
        } else if (minutes > 0) {
            double elapsed = minutes + (seconds / (double) 60);
            return String.format("%." + decimalPoints + "fm", new Object[] { new Double(elapsed) });
        } else if (seconds > 0) {
            double elapsed = seconds + (millis / (double) 1000);
            return String.format("%." + decimalPoints + "fs", new Object[] { new Double(elapsed) });
        } else if (millis > 0) {
            double elapsed = millis + (micros / (double) 1000);
            return String.format("%." + decimalPoints + "fms", new Object[] { new Double(elapsed) });
        } else if (micros > 0) {
            double elapsed = micros + (nanos / (double) 1000);
            // Microseconds are labelled "us".
            return String.format("%." + decimalPoints + "fus", new Object[] { new Double(elapsed) });
        } else if (nanos > 0) {
            // Nanoseconds have no smaller field to add as a fraction.
            return String.format("%." + decimalPoints + "fns", new Object[] { new Double(nanos) });
        }
        // Reached when every field is zero or negative, so zero prints as "0.0s" with the default
        // precision.
        return String.format("%." + decimalPoints + "fs", new Object[] { new Double(0d) });
    }
}
