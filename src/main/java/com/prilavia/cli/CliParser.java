package com.prilavia.cli;

import cern.colt.list.BooleanArrayList;
import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.list.LongArrayList;
import cern.colt.list.ObjectArrayList;

import com.prilavia.lang.XIterator;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XLinkedList;

import java.util.List;

/**
 * A command line options parser
 */
public class CliParser
{
   /**
    * Raised for unknown options, misused flags and missing option values.
    */
   public class OptionException extends CliException
    {
      private static final long serialVersionUID = 1L;

      /**
       * Constructor.
       * 
       * @param message
       */
      OptionException(String message)
      {
         super(message);
      }

      /**
       * Constructor.
       *
       * @param message
       * @param throwable
       */
      OptionException(String message, Throwable throwable)
      {
         super(message, throwable);
      }
      
      /**
       * Constructor.
       * 
       * @param throwable
       */
      OptionException(Throwable throwable)
      {
         super(throwable);
      }
    }

    /**
     * Selects which concrete Option subclass create() builds.
     */
    private static enum OptionType
    {
        Boolean,
        Integer,
        Long,
        Double,
        String;
    }
    
    /**
     * Represents a command line option
     */
    public static abstract class Option
    {
        final OptionType type;
        final char shortForm;
        final String longForm;
        
        /**
         * Constructor
         */
        Option(final char shortForm, final String longForm, final OptionType type)
        {
            this.type = type;
            this.shortForm = shortForm;
            this.longForm = longForm;
        }

        /**
         * Maps each type to its subclass. A null result is only possible for a type added to the
         * enum but not to this switch.
         */
        static final Option create(final char shortForm, final String longForm, final OptionType type)
        {
            switch(type)
            {
            case Boolean:
                return new BooleanOption(shortForm, longForm);
            case Double:
                return new DoubleOption(shortForm, longForm);
            case Integer:
                return new IntegerOption(shortForm, longForm);
            case Long:
                return new LongOption(shortForm, longForm);
            case String:
                return new StringOption(shortForm, longForm);
            default:
                return null;
            }
        }

        /**
         * Return the native value 
         * 
         * @return the native value
         */
        abstract public Object getValue();

        /**
         * Check if a value is contained
         **/
        abstract public boolean hasValue();

        /**
         * Return multiple values
         *
         * @return multiple values
         */
        abstract public List<Object> getValues();
        
        /**
         * Add a value to this option
         * 
         * @param value the value to add
         */
        abstract void addValue(String value);

        /**
         * Clear 
         **/
        abstract void clear();
    }
    
    /**
     * Boolean.valueOf is case-insensitive and maps any other text, including "", to false.
     */
    public static final class BooleanOption extends Option
    {
        private final BooleanArrayList values = new BooleanArrayList();
 
        BooleanOption(final char shortForm, final String longForm)
        {
            super(shortForm, longForm, OptionType.Boolean);
        }

        @Override
        public final Object getValue()
        {
            return !hasValue() ? null : getBooleanValue();
        }

        @Override
        public final boolean hasValue()
        {
            return values.size() > 0;
        }

        public final boolean getBooleanValue()
        {
            if(hasValue())
                return values.get(values.size() -1);
 
            return false;
        }

        @Override
        final public List<Object> getValues()
        {
            return values.toList();
        }
        
        public List<Boolean> getBooleanValues()
        {
            return values.toList();
        }
        
        @Override
        final void addValue(String value)
        {
            values.add(Boolean.valueOf(value));
        }
        
        @Override
        public void clear()
        {
            this.values.clear();
        }    }

    public static final class LongOption extends Option
    {
        private final LongArrayList values = new LongArrayList();

        LongOption(final char shortForm, final String longForm)
        {
            super(shortForm, longForm, OptionType.Long);
        }
        
        @Override
        public final Object getValue()
        {
            return !hasValue() ? null : getLongValue();
        }

        @Override
        public final boolean hasValue()
        {
            return this.values.size() > 0;
        }

        /**
         * Returns -1 when nothing was seen, which a caller cannot tell apart from an explicit -1;
         * check hasValue() first.
         */
        public final long getLongValue()
        {
            if(hasValue())
                return this.values.get(values.size() -1);

            return -1;
        }

        @Override
        final public List<Object> getValues()
        {
            return this.values.toList();
        }
        
        public List<Long> getLongValues()
        {
            return this.values.toList();
        }

        /**
         * Long.valueOf throws NumberFormatException on bad text; parse() turns it into an
         * OptionException.
         */
        @Override
        final void addValue(final String value)
        {
            this.values.add(Long.valueOf(value));
        }
        
        @Override
        public void clear()
        {
            this.values.clear();
        }
    }

    public static final class IntegerOption extends Option
    {
        private final IntArrayList values = new IntArrayList();

        IntegerOption(final char shortForm, final String longForm)
        {
            super(shortForm, longForm, OptionType.Integer);
        }
        
        @Override
        public final Object getValue()
        {
            return !hasValue() ? null : getIntegerValue();
        }

        @Override
        public final boolean hasValue()
        {
            return this.values.size() > 0;
        }

        /**
         * Returns -1 when nothing was seen, which matches a real -1 value; check hasValue() first.
         */
        public final int getIntegerValue()
        {
            if(hasValue())
                return this.values.get(values.size() -1);

            return -1;
        }

        @Override
        final public List<Object> getValues()
        {
            return this.values.toList();
        }

        public List<Integer> getIntegerValues()
        {
            return this.values.toList();
        }

        /**
         * Integer.valueOf throws NumberFormatException on bad or out-of-range text; parse() turns
         * it into an OptionException.
         */
        @Override
        final void addValue(String value)
        {
            this.values.add(Integer.valueOf(value));
        }
        
        @Override
        public void clear()
        {
            this.values.clear();
        }
    }

    public static final class DoubleOption extends Option
    {
        private final DoubleArrayList values = new DoubleArrayList();

        DoubleOption(final char shortForm, final String longForm)
        {
            super(shortForm, longForm, OptionType.Double);
        }
        
        @Override 
        public final Double getValue()
        {
            return !hasValue() ? null : getDoubleValue();
        }

        @Override
        public final boolean hasValue()
        {
            return this.values.size() > 0;
        }

        /**
         * Returns -1.0 when nothing was seen; check hasValue() first.
         */
        public final double getDoubleValue()
        {
            if(hasValue())
               return this.values.get(values.size() -1);

            return -1d;
        }

        @Override
        final public List<Object> getValues()
        {
            return this.values.toList();
        }
        
        public List<Double> getDoubleValues()
        {
            return this.values.toList();
        }

        @Override
        final void addValue(String value)
        {
            // Double.valueOf throws NumberFormatException on bad text; parse() turns it into an
            // OptionException.
            this.values.add(Double.valueOf(value));
        }
        
        @Override
        public void clear()
        {
            this.values.clear();
        }
    }

    /**
     * Empty strings are kept as values, as produced by "--name=".
     */
    public static final class StringOption extends Option 
    {
        private final ObjectArrayList values = new ObjectArrayList();
        
        StringOption(final char shortForm, final String longForm)
        {
            super(shortForm, longForm, OptionType.String);
        }
        
        @Override
        public final String getValue()
        {
            return !hasValue() ? null : getStringValue();
        }

        @Override
        public final boolean hasValue()
        {
            return this.values.size() > 0;
        }

        public final String getStringValue()
        {
            if(hasValue())
                return (String) this.values.get(values.size() -1);

            return null;
        }
        
        @Override
        public final List<Object> getValues()
        {
            return this.values.toList();
        }

        public List<String> getStringValues()
        {
            return this.values.toList();
        }

        @Override
        final void addValue(String value)
        {
            this.values.add(value);
        }
        
        @Override
        public void clear()
        {
            this.values.clear();
        }
    }

    /**
     * Each option is registered under "--longForm" and, when it has one, "-shortForm". Both keys
     * point at the same instance.
     */
    private final XLinkedHashMap<String, Option> optionsBySwitch = new XLinkedHashMap<String, Option>();
    /**
     * Positional arguments from the last parse, in input order.
     */
    private final XLinkedList<String> args = new XLinkedList<String>();

    /**
     * Parse a set of command line options
     *
     * @param args the arguments to parse
     *
     * @throws OptionException if one or more options fail to parse
     */
    public void parse(String[] args) throws OptionException
    {
        // Clears values and positionals first, so a parser can be reused and each call sees only
        // its own input.
        this.args.clear();
        {
            for(XIterator<Option> options = this.optionsBySwitch.values().iterator(); options.hasNext(); )
                options.next().clear();
        }

        for(int i = 0; i < args.length; i++)
        {
            final String arg = args[i];
            if(arg.startsWith("-"))
            {
                // Long forms fall through to the '=' and lookup handling below. Only a bare "--"
                // stops option parsing.
                if(args[i].startsWith("--"))
                {
	                if(arg.equals("--"))
	                {
	                    // All subsequent args go to args
	                    for(int j = i + 1; j < args.length; j++)
	                        this.args.add(args[j]);
	                    // Everything after "--" is positional, even if it begins with a dash.
	                    break;
	                }
                }
            	else if(arg.length() > 2)
            	{
            	    // check for flags.
            	    for(int p = 1; p < arg.length(); p++)
                    {
                        char flag = arg.charAt(p);
                        Option option = this.optionsBySwitch.get("-" + flag);
                        if(option == null)
                            throw new OptionException("Unknown option '-" + flag + "'");
                        if(option.type != OptionType.Boolean)
                            throw new OptionException("'-" + flag + "' is not an option flag");
                        option.addValue(Boolean.TRUE.toString());
                    }
					// The bundle is fully consumed, so skip the '=' and value handling.
					continue;
            	}
                	
                // Check for equal sign
                int eq = arg.indexOf('=');
                if(eq != -1)
                {
                    if(eq == 0)
                        throw new OptionException("Invalid option '" + arg + "' option name expected before '='");
                    // The key is the text before '=', so "--port=80" looks up "--port" and adds
                    // "80". "--port=" adds an empty value.
                    Option option = this.optionsBySwitch.get(arg.substring(0, eq));
                    if(option == null)
                        throw new OptionException("Unknown option '" + arg.substring(0, eq) + "'");
                    String value = "";
                    if(eq + 1 < arg.length())
                        value = arg.substring(eq + 1);
	                addValue(option, value);
                }
                else
                {
                    Option option = this.optionsBySwitch.get(args[i]);
                    if(option == null)
                        throw new OptionException("Unknown option '" + args[i] + "'");
                    // A boolean option takes the next token only if it reads "true" or "false" in
                    // any case. Otherwise it counts as true and the next token is parsed on its
                    // own.
                    if(option.type == OptionType.Boolean)
                    {
                        // Check for boolean value...
                        if(i+1 < args.length)
                        {
                            final String next = args[i+1];
                            if(!Boolean.FALSE.toString().equalsIgnoreCase(next) && !Boolean.TRUE.toString().equalsIgnoreCase(next))
                            {
                                option.addValue(Boolean.TRUE.toString());
                                continue;
                            }
                            else
                                i++;
                        }
                        else
                        {
                            option.addValue(Boolean.TRUE.toString());
                            continue;
                        }
                    }
                    else
                        i++;
                    // Reached when the option is the last token and no value follows it.
                    if(i >= args.length)
                        throw new OptionException("Value expected after option '" + arg + "'");
                    addValue(option, args[i]);
                }
            }
            else
                this.args.add(args[i]);
        }
    }

    /**
     * Adds a value to an option, raising OptionException for text its type cannot hold
     */
    private void addValue(final Option option, final String value) throws OptionException
    {
        try
        {
            option.addValue(value);
        }
        catch(NumberFormatException e)
        {
            throw new OptionException("Invalid value '" + value + "' for option '--" + option.longForm + "'", e);
        }
    }

    /**
     * Access the value for an option
     *
     * @return the value of the option or null if one was not seen
     */
    public Object getOptionValue(Option option)
    {
        return option.getValue();
    }

    /**
     * Access the value for an option
     * 
     * @param defaultValue the value to return if the option does not have a value.
     *
     * @return the value of the option or defaultValue if one was not seen
     */
    public Object getOptionValue(Option option, Object defaultValue)
    {
        Object value = option.getValue();
        return value == null ? defaultValue : value;
    }

    /**
     * Access the list of values for an option
     *
     * @return the values of the option
     */
    public List<Object> getOptionValues(Option option)
    {
        return option.getValues();
    }
    
    /**
     * Access the arguments that were not parsed as options
     */
    public String[] getRemainingArgs()
    {
        // Returns a fresh array; changes to it do not affect the parser.
        return this.args.toArray(new String[0]);
    }

    /**
     * Add a boolean option
     *
     * @param shortForm short form option name. Will be prefixed with one dash '-' e.g. -a
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public BooleanOption addBooleanOption(char shortForm, String longForm)
    {
        return (BooleanOption)registerOption(shortForm, longForm, OptionType.Boolean);
    }

    /**
     * Add a boolean option
     *
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public BooleanOption addBooleanOption(String longForm)
    {
        return (BooleanOption)registerOption(longForm, OptionType.Boolean);
    }

    /**
     * Add a integer option
     *
     * @param shortForm short form option name. Will be prefixed with one dash '-' e.g. -a
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public IntegerOption addIntegerOption(char shortForm, String longForm)
    {
        return (IntegerOption)registerOption(shortForm, longForm, OptionType.Integer);
    }

    /**
     * Add a integer option
     *
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public IntegerOption addIntegerOption(String longForm)
    {
        return (IntegerOption)registerOption(longForm, OptionType.Integer);
    }

    /**
     * Add a double option
     *
     * @param shortForm short form option name. Will be prefixed with one dash '-' e.g. -a
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public DoubleOption addDoubleOption(char shortForm, String longForm)
    {
        return (DoubleOption)registerOption(shortForm, longForm, OptionType.Double);
    }

    /**
     * Add a double option
     *
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public DoubleOption addDoubleOption(String longForm)
    {
        return (DoubleOption)registerOption(longForm, OptionType.Double);
    }

    /**
     * Add a String option
     *
     * @param shortForm short form option name. Will be prefixed with one dash '-' e.g. -a
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public StringOption addStringOption(char shortForm, String longForm)
    {
        return (StringOption)registerOption(shortForm, longForm, OptionType.String);
    }

    /**
     * Add a long option
     *
     * @param shortForm short form option name. Will be prefixed with one dash '-' e.g. -a
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public LongOption addLongOption(char shortForm, String longForm)
    {
        return (LongOption)registerOption(shortForm, longForm, OptionType.Long);
    }

    /**
     * Add a long option
     *
     * @param longForm long form option name. Will be prefixed with two dashes '--' e.g. --arg
     */
    public LongOption addLongOption(String longForm)
    {
        return (LongOption)registerOption(longForm, OptionType.Long);
    }

    /**
     * The short form (char)~0, which is 0xFFFF, marks an option with no short form. That value
     * cannot itself be used as a short switch.
     */
    private Option registerOption(char shortForm, String longForm, OptionType type)
    {
        Option option = Option.create(shortForm, longForm, type);
        // Re-registering a long form replaces the old option and drops its short key, so no stale
        // switch points at the old instance.
        Option existing = this.optionsBySwitch.put("--" + option.longForm, option);
        if(existing != null && existing.shortForm != (char)~0)
            this.optionsBySwitch.remove("-" + existing.shortForm);
        if(shortForm != (char)~0)
        {
            existing = this.optionsBySwitch.put("-" + option.shortForm, option);
            // A short form taken by another option evicts that option's long key, leaving it
            // unreachable rather than shared.
            if(existing != null)
                this.optionsBySwitch.remove("--" + existing.longForm);
        }
        return option;
    }

    private Option registerOption(String longForm, OptionType type)
    {
        return registerOption((char)~0, longForm, type);
    }
}
