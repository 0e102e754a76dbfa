/*
 * Checks that the target is a String or String array, then turns the leftover command-line values
 * into that type and hands them to the ValueApplier. In parse, empty or null input is first
 * replaced by the default, or by an empty array, unless the argument is required and has no
 * default. The values are then either joined into one space-separated string or passed on as the
 * array. appendUsage writes the bracketed help text from the same annotation.
 */
package com.prilavia.cli;

import com.prilavia.cli.annotations.RemainingArgs;
import com.prilavia.util.UtlText;

import java.io.IOException;

/**
 * Defines a "varargs" like definition of a usage. Its main purpose is to collect all the unnamed params
 * passed in by the caller. 
 */
public final class RemainingArgsHandler
{
    /**
     * Annotation settings; the RemainingArgs.NULL sentinel marks an unset description, display
     * name or default.
     */
    private final RemainingArgs arg;
    private final ValueApplier applier;
    
    RemainingArgsHandler(ValueApplier applier, RemainingArgs arg) throws CliException
    {
        this.arg = arg;
        this.applier = applier;
        
        // Ensure the target is just a String or String []
        if (!applier.getTargetType().equals(String.class) && !applier.getTargetType().equals(new String[0].getClass())) {
            throw new CliException("Invalid target type for remaining args: '" + applier.getTargetType()+"', expected String or String []");
        }
    }

    final void parse(String[] value) throws Exception
    {
        // Check for required  
        if (value==null || value.length==0) {
            // Fails only when the argument is required and has no default, so a required argument
            // with a default uses the default.
            if (this.arg.required() && (RemainingArgs.NULL.equals(this.arg.defaultValue()))) {
                throw new IllegalArgumentException("Missing argument, expected " + this.arg.name());
            } else if (!RemainingArgs.NULL.equals(this.arg.defaultValue())) {
                if (this.applier.getTargetType().equals(String.class)) {
                    // A String target takes the whole default as one element, while an array
                    // target gets it through UtlText.parseAsArgs.
                    value = new String[] { this.arg.defaultValue() }; //NOSONAR
                } else {
                    value = UtlText.parseAsArgs(this.arg.defaultValue(),false);
                }
            } else {
                // With no input and no default, a String target later receives null and an array
                // target receives an empty array.
                value = new String[]{}; //NOSONAR
            }
        }
        
        // Apply as a single space-joined string or as the array, depending on the target type
        if (this.applier.getTargetType().equals(String.class)) {
            String str = null;
            if (value.length > 0) {
                // For example, {"a b", "c"} without requoting gives "a b c". With requoting, each
                // element goes through UtlText.quoteAndEscape before joining.
                str = this.arg.requoteForSingleString() ? UtlText.quoteAndEscape(value[0]) : value[0];
                for (int i=1; i<value.length; i++) {
                    str += " " + (this.arg.requoteForSingleString() ? UtlText.quoteAndEscape(value[i]) : value[i]);
                }
            }
            this.applier.applyParsedValue(str);
        } else {
            this.applier.applyParsedValue(value);
        }
    }

    public String getDescription() 
    { 
        if (RemainingArgs.NULL.equals(this.arg.description())) {
            return null;
        } else { 
            return this.arg.description(); 
        }
    }

    public String getDisplayName() 
    { 
        if (RemainingArgs.NULL.equals(this.arg.displayName())) {
            return null;
        } else { 
            return this.arg.displayName(); 
        }
    }

    public void appendUsage(Appendable buf)
    {
        try {
            if (!this.arg.required()) {
                buf.append("[");
            }
        
            buf.append(this.arg.name());
        
            if (this.getDescription()!=null) { 
                buf.append(": ").append(this.arg.description());
            }
            
            if (!RemainingArgs.NULL.equals(this.arg.defaultValue())) {
                buf.append(" default='" + this.arg.defaultValue() + "'");
            }
            
            if (!this.arg.required()) {
                buf.append("]");
            }
        } catch (IOException e) {
            // Appendable.append throws a checked IOException, so it is wrapped here to keep
            // appendUsage free of a throws clause.
            throw new RuntimeException("Error appending remaining arguments usage: " + e.getMessage(), e); 
        }
    }
}
