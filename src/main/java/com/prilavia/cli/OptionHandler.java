package com.prilavia.cli;

import com.prilavia.cli.annotations.Option;
import com.prilavia.util.UtlDataTypes;

import java.io.File;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines an option, backed by the CLI parser, whose parsed value is applied to its target.
 */
public final class OptionHandler
{
    /**
     * Filled once in the constructor and only read afterwards. It holds explicitly declared valid
     * values, or the enum constant names when none are declared; empty means any value is
     * accepted.
     */
    private final HashSet<String> validOptions = new HashSet<>();
    private final CliParser.Option optionParser;
    private final CliParser parser;
    private final ValueApplier applier;
    private final Class<?> targetType;
    
    final com.prilavia.cli.annotations.Option option;
    /**
     * Creates a new handler to process CLI args for this command.
     * 
     * @param applier - responsible for applying, or setting, the cli argument onto it's target. 
     * @param parser - an instance of the parser responsible for detecting this options value. 
     * @param option - configuration for this option.
     * @throws IllegalArgumentException - if the target type is unsupported or a valid option cannot be converted to it. 
     * @throws CliException - if the target type is an array or cannot be converted from a string.
     */
    OptionHandler(final ValueApplier applier, final CliParser parser, final com.prilavia.cli.annotations.Option option) throws IllegalArgumentException, CliException
    {
        // Arrays are rejected before the convertibility check, so array targets always get this
        // specific message.
        if (applier.getTargetType().isArray()) {
            throw new CliException("Invalid command parameter type '" + applier.getTargetType() 
                    + "' arrays are not supported parameter type for command executors.");
        }
        
        if (!UtlDataTypes.canConvert(String.class, applier.getTargetType())) { 
            throw new CliException("Invalid command parameter type '" + applier.getTargetType() 
                    + "' is not a supported parameter type for command executors.");
        }
        
        this.applier = applier;
        this.parser = parser;
        this.option = option;
        this.targetType = applier.getTargetType();
        // Must run after targetType is assigned, because createOption picks the parser option kind
        // from it.
        this.optionParser = this.createOption();
        
        // Process valid options
        if (option.validOptions().length>0) {
            // Each declared value is test-converted here so a bad annotation fails at construction
            // rather than on the first parse.
            for (String validOption : Arrays.asList(option.validOptions())) {
                // Make sure valid option can be converted to the target type 
                try {
                    UtlDataTypes.convert(applier.getTargetType(), validOption);
                } catch (Exception ex) {
                    throw new IllegalArgumentException ("'" + validOption +
                            "', defined as a valid option for '" + option.longForm() + "'" +
                            " cannot be converted to the target type of '" + this.targetType + "'!");
                }
                this.validOptions.add(validOption);
            }
        } else if (this.targetType.isEnum()) {
            String[] values = UtlDataTypes.getEnumNames(applier.getTargetType());
            for (int i=0; i<values.length; i++) {
                this.validOptions.add(values[i]);
            }
        }
    }
    
    /**
     * Reads this option's value from the parser and applies it to the target.
     * @throws IllegalArgumentException if the option is required but has no value, or the value is not a valid option 
     */
    final void parseOption() throws Exception
    {
        // Find the option 
        Object val = null;
        
        // Check if there is a default value
        if (!Option.NULL.equals(option.defaultValue())) {
            // A value from the command line always wins; the annotation default is used only when
            // the parser returns null.
            val = parser.getOptionValue(optionParser);
            if (val == null) {
                val = option.defaultValue();
            }
        } else {
            val = parser.getOptionValue(optionParser);
        }
        
        // Check if it is set correctly  
        if (val == null && option.required()) {
            throw new IllegalArgumentException("Option " + option.longForm() + " is a required value");
        }
        
        // Check if it exists in list of valid options, if there are any defined 
        if (val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(String.valueOf(val))) {
            throw new IllegalArgumentException(val + " is not a valid option for " + option.longForm() + 
                    ". Expected one of " + this.validOptions);
        }
        
        // Apply the parse value 
        this.applier.applyParsedValue(UtlDataTypes.convert(applier.getTargetType(),val));
    }

    /**
     * Returns an instance of an option object which is responsible for detecting the value of this option based on the underlying implementation 
     * of the CLI options library. this class provides an abstraction layer for this option handler. 
     * @throws IllegalArgumentException if the target type is not supported
     */
    private CliParser.Option createOption() throws IllegalArgumentException
    {
        // Note: the order of the checks of type are very important below. The tests are not based on equality 
        //       but rather by only whether one type is an instance of the other type. If we were to check for 
        //       Number before we validate for other more specific types, all types that are an instance of 
        //       Number such as Float, Double, ... will be mapped to numeric which will be a problem if the 
        //       field being injected is not a numeric. 
        if (this.targetType.isAssignableFrom(Boolean.class) || (this.targetType == boolean.class)) {
            // isAssignableFrom also matches supertypes such as Object or Number. An Object target
            // therefore matches the first branch and becomes a boolean option.
            return parser.addBooleanOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Byte.class) || (this.targetType == byte.class)) {
            return parser.addIntegerOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Short.class) || (this.targetType == short.class)) {
            return parser.addIntegerOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Integer.class) || (this.targetType == int.class)) {
            return parser.addIntegerOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Double.class) || (this.targetType == double.class)) {
            return parser.addDoubleOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Float.class) || (this.targetType == float.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Long.class) || (this.targetType == long.class)) {
            return parser.addLongOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Character.class) || (this.targetType == char.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Currency.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(Date.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(String.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isAssignableFrom(File.class)) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else if (this.targetType.isEnum()) {
            return parser.addStringOption(option.shortForm(), option.longForm());
        } else {
            throw new IllegalArgumentException("Unsupported option field type " + this.targetType.getSimpleName());
        }
    }
    
    /**
     * Appends a usage string for this option to the provided builder.
     * @param out - the output onto which this usage information needs to be appended to. 
     */
    public void appendUsage(final StringBuilder out)
    {
        // Optional options are wrapped in brackets, e.g. "[<-v|--verbose> ...]".
        if(!this.option.required()) {
            out.append("[");
        }
        
        out.append("<-" + this.option.shortForm() + "|--" + this.option.longForm() + "> ");

        if (!this.validOptions.isEmpty()) {
            out.append("<");
            boolean first = true;
            // Valid values come from a HashSet, so the order in the usage text is not stable.
            for (String option : this.validOptions) {
                if (!first) out.append("|");
                first = false;
                out.append(option);
            }
            out.append("> ");
        }
        
        if (getDescription() != null) out.append(getDescription());
        
        // The NULL marker stands for "no default", so it is never printed.
        if (!Option.NULL.equals(this.option.defaultValue())) {
            out.append(" (default='" + this.option.defaultValue() + "')");
        }
        
        if(!this.option.required()) {
            out.append("]");
        }
    }
    
    /**
     * Produces text identical to appendUsage; nothing here is HTML-escaped.
     */
    public void appendHtmlUsage(final StringBuilder out)
    {
        if(!this.option.required()) {
            out.append("[");
        }
        
        out.append("<-" + this.option.shortForm() + "|--" + this.option.longForm() + "> ");

        if (!this.validOptions.isEmpty()) {
            out.append("<");
            boolean first = true;
            for (String option : this.validOptions) {
                if (!first) out.append("|");
                first = false;
                out.append(option);
            }
            out.append("> ");
        }
        
        if (getDescription() != null) out.append(getDescription());
        
        if (!Option.NULL.equals(this.option.defaultValue())) {
            out.append(" (default='" + this.option.defaultValue() + "')");
        }
        
        if(!this.option.required()) {
            out.append("]");
        }
    }
    
    // Getters for the option's configuration

    public char getShortForm() { return this.option.shortForm(); }

    public String getLongForm() { return this.option.longForm(); }

    public String getDisplayName() { 
        // Converts the annotation's NULL marker to a Java null for callers.
        if (Option.NULL.equals(this.option.displayName())) {
            return null;
        } else { 
            return this.option.displayName(); 
        }
    }

    public String getDefaultValue() { 
        if (!Option.NULL.equals(this.option.defaultValue())) {
            return this.option.defaultValue();
        } else { 
            return null;
        }
    }

    public boolean getRequired() { return this.option.required(); }

    public String getDescription() { 
        if (!Option.NULL.equals(this.option.description())) {
            return this.option.description();
        } else { 
            return null;
        }
    }

    public Set<String> getValidValues() { 
        // Returns the live internal set rather than a copy, or null when no restriction applies.
        return this.validOptions.isEmpty() ? null : this.validOptions;
    }

    public Class<?> getOptionType() { 
        return this.applier.getTargetType(); 
    }
}
