/*
 * Converts values between runtime types chosen by Class objects, mostly from strings and numbers.
 * canConvert gives a yes/no answer based on the target and source types, while convert does the
 * work. A value that is already assignable is returned as is, any Number goes to convertNumber,
 * and strings are parsed into boxed primitives, big numbers, currencies, identifiers, files, enums
 * and classes. parseAsDate handles dates and also serves as a fallback for longs. Failures surface
 * as IllegalArgumentException with a message built by createErrorMessage, starting "Cannot
 * convert".
 */
package com.prilavia.util;

import com.eaio.uuid.UUID;
import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.tags.Pointer;
import com.mdimension.jchronic.utils.Span;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods for use with data types
 *
 */
public class UtlDataTypes
{
	/**
	 * Checks whether a value of the source type can be converted to the target type
	 *
	 * @param sourceType
	 *            Source data type
	 * @param targetType
	 *            Target data type
	 */
	public static final boolean canConvert(Class<?> sourceType, Class<?> targetType)
	{
		// Every type can become a String, so a String target is accepted whatever the source is.
		if(targetType == String.class) {
			return true;
		}
		// Only String sources get further checks, so any other source with a non-String target
		// yields false, for example Integer to Long.
		if(String.class.isAssignableFrom(sourceType)) {
			if(Number.class.isAssignableFrom(targetType) ||
					targetType == byte.class || targetType == char.class || targetType == short.class ||
					targetType == int.class || targetType == long.class || targetType == float.class ||
					targetType == double.class) {
				return true;
			}
			if(Date.class.isAssignableFrom(targetType)) {
				return true;
			}
			if(Boolean.class.isAssignableFrom(targetType) || targetType == boolean.class) {
                return true;
			}
		    if(Currency.class.isAssignableFrom(targetType)) {
		        return true;
		    }
		    if(BigInteger.class.isAssignableFrom(targetType)) {
		        return true;
		    }
		    if(BigDecimal.class.isAssignableFrom(targetType)) {
		        return true;
		    }
            if(UUID.class.isAssignableFrom(targetType)) {
                return true;
            }
            if(java.util.UUID.class.isAssignableFrom(targetType)) {
                return true;
            }
            if(File.class.isAssignableFrom(targetType)) {
                return true;
            }
            if(targetType.isEnum()) {
                return true;
            }
		}
		return false;
	}

	/**
	 * Convert a value to some destination type
	 *
	 * @param targetType
	 *            Target data type
	 * @param value
	 *            A value
	 */
	public static <T> T convert(Class<T> targetType, Object value)
	{
		// A null value passes through for every target, and an instance already assignable to the
		// target, such as an Integer for Number, is returned unchanged.
		if(value == null || targetType.isAssignableFrom(value.getClass())) {
			return (T)value;
		}
		if(targetType == value.getClass()) {
			return (T)value;
		}

		try {
    		if(targetType == String.class) {
    			return (T)value.toString();
    		}
    		else if(value instanceof Number) {
    			// Numbers go to convertNumber before any string parsing, so a Double 2.5 aimed at
    			// Integer is rejected there rather than parsed from "2.5".
    			return convertNumber(targetType, (Number)value);
    		}
    		else if(targetType == int.class || targetType == Integer.class) {
    			return (T)new Integer(value.toString());
    		}
    		else if(targetType == boolean.class || targetType == Boolean.class) {
    			// Only "true" or "false", in any letter case, are accepted; any other text leaves
    			// this branch without returning and reaches the final throw.
    			if(value.toString().equalsIgnoreCase("true")) {
    				return (T)new Boolean(true);
    			}
    			else if(value.toString().equalsIgnoreCase("false")) {
    				return (T)new Boolean(false);
    			}
    		}
    		else if(targetType == double.class || targetType == Double.class) {
    			return (T)new Double(value.toString());
    		}
    		else if(targetType == float.class || targetType == Float.class) {
    			return (T)new Float(value.toString());
    		}
    		else if(targetType == long.class || targetType == Long.class) {
    			try {
    				// A string that is not a plain integer is retried as a date, and the long
    				// becomes that date's epoch milliseconds; a jChronic phrase such as
    				// "yesterday" gives the start of its span.
    				return (T)new Long(value.toString());
    			}
    			catch(Exception lre) {
    				try {
    					Date d = parseAsDate(value);
    					return (T) (Long) d.getTime();
    				}
    				catch (Exception ex) {
    					// Both failures collapse into this one message, and the caught exceptions
    					// are not attached.
    					throw new IllegalArgumentException("Couldn't parse as long or date");
    				}
    			}
      		}
	
    		else if(targetType == byte.class || targetType == Byte.class) {
    			return (T)new Byte(value.toString());
    		}
    		else if(targetType == short.class || targetType == Short.class) {
    			return (T)new Short(value.toString());
    		}
    		else if(targetType == Currency.class) {
    			return (T) Currency.getInstance(value.toString());
    		}
    		else if(targetType == BigInteger.class) {
    			return (T) new BigInteger(value.toString());
    		}
    		else if(targetType == BigDecimal.class) {
    			return (T) new BigDecimal(value.toString());
    		}
    		else if(targetType == Character.class || targetType == char.class) {
    			// A one-character string gives that character, and a string UtlText treats as null
    			// or empty gives null; longer strings and other types fall through to the final
    			// throw.
    			if (value instanceof String) {
    				String string = (String) value;
    				if (UtlText.isNullOrEmpty(string)) {
    					return null;
    				}
    				if (string.length() == 1) {
    					Character ch = string.charAt(0);
    					return (T) ch;  
    				}
    			}
    			if (value instanceof Character) {
					return (T) value;
    			}
    		}
    		else if(targetType == Date.class) {
    			return (T) parseAsDate(value);
    		}
            else if(targetType == UUID.class) {
                return (T)new UUID(value.toString());
            }
            else if(targetType == java.util.UUID.class) {
                return (T)java.util.UUID.fromString(value.toString());
            }
            else if(targetType == File.class) {
                return (T)new File(UtlFile.expandPath(String.valueOf(value)));
            }
            else if(targetType.isEnum()) {
                // values() is read first, so a failure to reach the constants is reported before
                // any matching is tried.
                Object[] enumValues = null;
                {
                    try {
                        Method m = targetType.getMethod("values");
                        m.setAccessible(true);
                        enumValues = (Object[])m.invoke(null);
                    }
                    catch(Exception e) {
                        throw new IllegalArgumentException("Unable to convert " + value + " to " + targetType.getSimpleName() + ", can't access enum options",e);
                    }
                }

                // See if there is a valueOf() method with a String parameter
                Object val = null;
                try {
                    // valueOf needs the exact constant name and throws otherwise; that exception
                    // is swallowed so the looser match below can run.
                    val = targetType.getMethod("valueOf", new Class[] {String.class} ).invoke(null,value);
                }
                catch(Exception e) {}
                
                // If not, try to match with the enumeration values
                if(val==null) {
                    // Compares case-insensitively against each constant's toString, so "red"
                    // matches RED; with no match the method returns null instead of throwing.
                    for(Object o : enumValues) {
                        if(String.valueOf(o).equalsIgnoreCase(String.valueOf(value))) {
                            val = o;
                            break;
                        }
                    }
                }
                return (T)val;
            }
            else if(targetType == Class.class) {
                // Casts to String, so a non-String value raises a ClassCastException, which the
                // catch below wraps.
                return (T)Class.forName((String)value);
            }
		}
    	catch(java.lang.IllegalArgumentException iae) {
    		// Messages already built by createErrorMessage, for example from convertNumber, are
    		// rethrown unchanged so the text is not wrapped twice.
    		if (iae.getMessage() != null && iae.getMessage().startsWith("Cannot convert")) {
    			throw iae;
    		}
    		throw new IllegalArgumentException(createErrorMessage(targetType, value, iae.getMessage()), iae);
    	}
		catch(Exception e) {
    		throw new IllegalArgumentException(createErrorMessage(targetType, value, e.getMessage()), e);
		}
		// Reached when no branch returned, such as an unsupported target type or a rejected
		// boolean or character string.
		throw new IllegalArgumentException(createErrorMessage(targetType, value, null));
	}

	private static boolean hasDecimalValue(Number n)
	{
		// Compares the value with its truncation toward zero: 2.5 gives 0.5 and so true, while 3.0
		// gives 0 and so false.
		return (n.doubleValue() -  (double) n.longValue()) != 0;
	}

	/**
	 * Integral targets, BigInteger and Character reject values with a fraction by leaving obj
	 * null, which triggers the throw at the end. Otherwise narrowing follows Java casts, so 300 to
	 * Byte gives 44.
	 */
	public static <T> T convertNumber(Class<T> targetType, Number num)
	{
		if(num == null || targetType.isAssignableFrom(num.getClass())) {
			return (T)num;
		}
		Object obj = null;
		if(targetType == Byte.class || targetType == byte.class) {
			if(!hasDecimalValue(num)) obj = num.byteValue();
		}
		else if(targetType == Short.class || targetType == short.class) {
			if(!hasDecimalValue(num)) obj = num.shortValue();
		}
		else if(targetType == Integer.class || targetType == int.class) {
			if(!hasDecimalValue(num)) obj = num.intValue();
		}
		else if(targetType == Long.class || targetType == long.class) {
			if(!hasDecimalValue(num)) obj = num.longValue();
		}
		else if(targetType == Float.class || targetType == float.class) {
			obj = num.floatValue();
		}
		else if(targetType.equals(Double.class) || targetType.equals(double.class)) {
			obj = num.doubleValue();
		}
		else if(targetType == BigInteger.class) {
			if(!hasDecimalValue(num)) obj = BigInteger.valueOf(num.longValue());
		}
		else if(targetType == BigDecimal.class) {
			obj = BigDecimal.valueOf(num.doubleValue());
		}
		else if(targetType == Character.class || targetType == char.class) {
			if(!hasDecimalValue(num)) obj = (char) num.intValue();
		}
		else if(targetType == String.class) {
			obj = num.toString();
		}
		else if(targetType == Date.class) {
			// The number is read as epoch milliseconds.
			obj = new Date(num.longValue());
		}
		else if(targetType == Boolean.class || targetType == boolean.class) {
			// Decided on the truncated int, so 0.5 becomes false and 2 becomes true.
			obj = (num.intValue() != 0) ? true : false;
		}
		else if(targetType.isEnum()) {
		    // Use the number as an ordinal into the enum values
		    try {
		        Method m = targetType.getMethod("values");
                m.setAccessible(true);
                T[] ts = (T[])m.invoke(null);
                // The number is used as an ordinal; an index outside the constants is caught and
                // becomes the standard error.
                obj = ts[num.intValue()];
		    }
		    catch(Exception e) {
		        obj = null;
		    }
		}
		if(obj == null) {
    		throw new IllegalArgumentException(createErrorMessage(targetType, num, null));
		}
		return (T)obj;
	}

	@SuppressWarnings("deprecation")
	public static final Date parseAsDate(Object value) throws IllegalArgumentException {
		if(value instanceof Date) {
			return (Date) value;
		}
		if(value.getClass() == long.class || value.getClass() == Long.class) {
			return new Date((Long) value);
		}
		try {
		// Try the timestamp format (with optional time zone) first
			String[] tokens = value.toString().trim().split(" ");
			if(tokens.length <= 3 && tokens.length >= 2) {
				Timestamp ts = Timestamp.valueOf(tokens[0] + " " + tokens[1]);
				Calendar c = Calendar.getInstance();
				// Timestamp years count from 1900, hence the offset; the fields are copied into a
				// Calendar so a zone can be applied.
				c.set(1900 + ts.getYear(), ts.getMonth(), ts.getDate(), ts.getHours(), ts.getMinutes(), ts.getSeconds());
				// Nanoseconds are cut to whole milliseconds, so a fraction of .123456789 gives
				// 123.
				long millis = ts.getNanos()/1000000;
				c.set(Calendar.MILLISECOND, (int)millis);
				if(tokens.length > 2) {
					c.setTimeZone(TimeZone.getTimeZone(tokens[2]));
				}
				return c.getTime();
			}
		}
		catch(IllegalArgumentException iae) {
			// A malformed timestamp throws IllegalArgumentException, so the string goes to
			// UtlTime.parse; if that throws ParseException, the jChronic fallback below runs.
			try {
				return UtlTime.parse(value.toString());
			}
			catch(java.text.ParseException pe) {
				
			}
		}
		
		Options dateParseOptions = new Options();
		// Relative phrases are resolved toward the past and guessing is off, so jChronic returns a
		// span whose start is used below.
		dateParseOptions.setContext(Pointer.PointerType.PAST);
		dateParseOptions.setGuess(false); 
		dateParseOptions.setAmbiguousTimeRange(1);
		dateParseOptions.setDebug(false);

		// Fall back to natural language parsing with jChronic
		Span time = Chronic.parse(value.toString(), dateParseOptions);
		if(time == null) {
			throw new IllegalArgumentException("Can't parse as a date");
		}
		else {
			// Span begin is in seconds
			return new Date(time.getBegin() * (long)1000);
		}
	}

	private static <T> String createErrorMessage(Class<T> targetType, Object value,String message)
	{
		// For example, "abc" to Integer gives "Cannot convert String [abc] to Integer (For input
		// string: "abc")". The value must be non-null because getClass is called on it.
		return   "Cannot convert " + value.getClass().getSimpleName()+" ["+value+"] to "+targetType.getSimpleName() + 
		         ((message!=null && message.length()>0) ? " ("+message+")" : "");
	}

    /**
     * Obtain the list of names from an enumeration.
     * 
     * @param enumClass
     */
    public static String[] getEnumNames(Class<?> enumClass)
    {
        // Names come back in declaration order, as values() gives them. The non-enum check sits
        // inside the try, so its message ends up wrapped in the "Unable to lookup" text.
        try {
            if(!enumClass.isEnum()) {
                throw new IllegalArgumentException(enumClass.getName()+" is not an enum.");
            }
            Method valuesMethod = enumClass.getMethod("values");
            Method nameMethod = enumClass.getMethod("name");
            valuesMethod.setAccessible(true);
            nameMethod.setAccessible(true);
            Object[] enumArray = (Object[])valuesMethod.invoke(null);
            String[] rc = new String[enumArray.length];
            for(int i=0;i<enumArray.length;i++) {
                rc[i] = (String)nameMethod.invoke(enumArray[i]);
            }
            return rc;
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Unable to lookup enum values for " + enumClass.getName()+ ": "+e.getMessage());
        }
    }
}
