package com.prilavia.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method parameter to be an argument. Arguments supplied on the command line
 * will be passed in order as the value of annotated arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Argument 
{
    // A sentinel meaning "not set", because annotation members cannot default to null. It is
    // compared by value wherever these members are read.
    static final String NULL = "<null>";
    
    /**
     * Provide a name for the argument.
     */
    String name();
    
    /**
     * Provide a displayName for the argument.
     */
    String displayName() default NULL;
    
    /**
     * The relevant position of this argument.
     */
    int position();
    
    /**
     * Provide a description for the argument.
     */
    String description() default NULL;
    
    /**
     * Provide a default value for the argument.
     */
    String defaultValue() default NULL;
    
    /**
     * Mark this argument as required.
     */
    boolean required() default true;
    
    /**
     * List of valid and supported options for this argument.
     */
    String[] validOptions() default {};
}
