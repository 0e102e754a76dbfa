package com.prilavia.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method parameter to be an option. Options marked with this annotation can be passed in with
 * the naming schemes -x and --abcd-efgh.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Option 
{
    // A "not set" marker. OptionHandler compares defaultValue, displayName and description to it
    // and maps them to null.
    static final String NULL = "<null>";

    /**
     * The short form of the option.
     */
    char shortForm();
    
    /**
     * The long form of the option.
     */
    String longForm();
    
    /**
     * The display name of the option.
     */
    String displayName() default NULL;
    
    /**
     * Provide a description for this option.
     */
    String description() default NULL;
    
    /**
     * Provide a default value for this option.
     */
    String defaultValue() default NULL;
    
    /**
     * Mark this option as required.
     */
    boolean required() default false;
    
    /**
     * Mark this option to be hidden.
     */
    boolean hidden() default false;
    
    /**
     * Provide a list of all valid options for this field - values that are not in the list are rejected.
     */
    String [] validOptions() default {};
}
