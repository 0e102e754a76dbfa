/*
 * Binds one command argument to a ValueApplier, which gives the target type and receives each
 * parsed value. The constructor rejects array types and types that cannot be converted from
 * String. It converts the default value up front and gathers the allowed option texts, falling
 * back to enum constant names. parse then resolves a missing value to the default, strips a
 * leading backslash escape, checks the allowed options and hands the converted value to the
 * applier. appendUsage prints help text, and compareTo orders handlers by position.
 */
package com.prilavia.cli;

import com.prilavia.cli.annotations.Argument;
import com.prilavia.util.UtlDataTypes;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class ArgumentHandler implements Comparable<ArgumentHandler>
{
    private final ValueApplier applier;
    final String name;
    final String displayName;
    final String description;
    final Object defaultValue;
    final boolean required;
    final short position;
    /**
     * Holds option texts, not converted values; an empty set means any value is accepted.
     */
    final HashSet<String> validOptions = new HashSet<String>();

    /**
     * Constructor from an argument annotation; "&lt;null&gt;" attribute values are treated as null.
     */
    ArgumentHandler(final ValueApplier applier, final Argument arg) throws CliException
    {
        // Annotation attributes cannot hold null, so the "<null>" text marks an unset attribute.
        this(applier, arg.name(), "<null>".equals(arg.displayName()) ? null : arg.displayName(), "<null>".equals(arg.description()) ? null
                : arg.description(), "<null>".equals(arg.defaultValue()) ? null : arg.defaultValue(), (short) arg.position(),
                arg.required(), arg.validOptions());
    }

    ArgumentHandler(final ValueApplier applier, final String name, final String displayName, final String description,
            final String defaultValue, final short position, final boolean required, final String[] validOptions) throws CliException
    {
        // validate the parameter type
        if (applier.getTargetType().isArray())
            throw new CliException("Invalid command parameter type for argument '" + name + "', '" + applier.getTargetType()
                    + "' arrays are not supported parameter type for command executors.");

        // validate the parameter type
        if (!UtlDataTypes.canConvert(String.class, applier.getTargetType()))
            throw new CliException("Invalid command parameter type argument '" + name + "', '" + applier.getTargetType()
                    + "' is not a supported parameter type for command executors.");

        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.applier = applier;
        // A default that cannot be converted fails here, at construction, rather than on the first
        // parse.
        if (defaultValue != null)
            this.defaultValue = UtlDataTypes.convert(applier.getTargetType(), defaultValue);
        else
            this.defaultValue = null;
        this.required = required;
        this.position = position;
        // Explicit options take precedence; enum names are used only when no options are given.
        if (validOptions.length > 0)
            for (final String validOption : validOptions)
            {
                try
                {
                    // The converted result is discarded; this only proves the text converts, and
                    // the raw text is what gets stored.
                    UtlDataTypes.convert(applier.getTargetType(), validOption);
                }
                catch (Exception e)
                {
                    // Unlike the type checks above, a bad option raises an unchecked
                    // IllegalArgumentException, not a CliException.
                    throw new IllegalArgumentException("'" + validOption + "', defined as a valid argument for '" + name
                            + "' cannot be converted to the target type of '" + applier.getTargetType() + "'!");
                }
                this.validOptions.add(validOption);
            }
        // default valid values for enum types to the enum names
        else if (applier.getTargetType().isEnum())
        {
            String[] enumNames = UtlDataTypes.getEnumNames(applier.getTargetType());
            for (int i = 0; i < enumNames.length; i++)
                this.validOptions.add(enumNames[i]);
        }
    }

    public final void parse(final String value) throws Exception
    {
        Object val = value;
        // A null value means no argument was given; the default is used even for a non-required
        // argument, and only a required one with no default fails.
        if (val == null)
        {
            if (this.defaultValue != null)
                val = this.defaultValue;
            if (this.required && val == null)
                throw new CliException("Too few arguments. Expected value for '" + this.name + "'.");
        }

        // A leading backslash escapes a dash, so an input of \-5 reaches conversion as -5 instead
        // of looking like an option.
        if (val != null && val instanceof String && val.toString().startsWith("\\-"))
            val = val.toString().substring(1);

        // The check compares the text form and skips a null value. The message shows the
        // caller's original input, not the resolved value.
        if (val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(String.valueOf(val)))
            throw new CliException(value + " is not a valid option for " + name + ". Expected one of " + this.validOptions);

        // When the default was taken, val already has the target type, so convert receives a
        // non-String here.
        this.applier.applyParsedValue(UtlDataTypes.convert(applier.getTargetType(), val));
    }

    /**
     * An optional argument "mode" with options a and b, no description, and default a prints as
     * "[mode: <a|b> a 'java.lang.String' default='a']". Options appear in HashSet order, not the
     * order they were declared in.
     */
    public void appendUsage(final Appendable out)
    {
        try
        {
            // An optional argument is printed inside square brackets.
            if (!required)
                out.append("[");
            out.append(this.name + ": ");
            if (!this.validOptions.isEmpty())
            {
                out.append("<");
                boolean first = true;
                for (String option : this.validOptions)
                {
                    if (!first)
                        out.append("|");
                    first = false;
                    out.append(option);
                }
                out.append("> ");
            }
            if (this.description != null)
                out.append(this.description);
            else
                out.append("a '" + applier.getTargetType().getName() + "'");
            if (this.defaultValue != null)
                out.append(" default='" + this.defaultValue + "'");
            if (!required)
                out.append("]");
        }
        catch (IOException e)
        {
            // IOException is wrapped unchecked so callers need no throws clause.
            throw new RuntimeException("Error appending usage: " + e.getMessage(), e);
        }
    }

    @Override
    public int compareTo(final ArgumentHandler o)
    {
        if (o.position == this.position)
            return 0;
        // The short positions are promoted to int before subtracting, so the difference cannot
        // overflow.
        return this.position - o.position;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public short getPosition()
    {
        return position;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean getRequired()
    {
        // Reports true for any argument without a default, even one declared as not required.
        return this.required || this.defaultValue == null;
    }

    public Set<String> getValidValues()
    {
        // Returns null rather than an empty set, and otherwise hands out the handler's own mutable
        // set.
        return this.validOptions.isEmpty() ? null : this.validOptions;
    }

    public Class<?> getArgumentType()
    {
        return applier.getTargetType();
    }
}
