package com.prilavia.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be a CLI command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Command 
{
    // The same "not set" sentinel as in the other annotations, since annotation defaults cannot be
    // null.
    static final String NULL = "<null>";

    /**
     * The description of the command - this will be used for help text.
     */
    String description() default NULL;

    /**
     * The name of the command.
     */
    String name() default NULL;
    
    /**
     * Optional display name for the command.
     */
    String displayName() default NULL;
    
    /**
     * Optional aliases for the command.
     */
    String[] aliases() default {};
    
    /**
     * Optional. Set to `true` to mark the command as disabled.
     */
    boolean disabled() default false;
    
    /**
     * Optional. Set to `true` to mark the command as hidden.
     */
    boolean hidden() default false;
    
    /**
     * Parsing argument and options will not be done if this flag is set to false.
     */
    boolean parseOptions() default true;
    
    /**
     * The group associated with the command.
     */
    String[] group() default {};
}
