package com.prilavia.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generic "args" parameter in a command function that collects any other
 * unmarked parameters that are passed on through in the order received.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface RemainingArgs 
{
    // A "not set" marker; RemainingArgsHandler treats a matching defaultValue as having no
    // default.
    static final String NULL = "<null>";
    
    /**
     * The name of the remaining args parameter.
     */
    String name();
        
    /**
     * The display name of the remaining args parameter.
     */
    String displayName() default NULL;
    
    /**
     * The description for this block of remaining args
     */
    String description();
    
    /**
     * A default value for this block of remaining args.
     */
    String defaultValue() default NULL;
    
    /** 
     * Set to true if this remaining args entry is required.
     */
    boolean required() default true;
    
    /**
     * Set to true if the remaining args are joined into a single string and each is to be quoted and escaped.
     */
    boolean requoteForSingleString() default false;
}
