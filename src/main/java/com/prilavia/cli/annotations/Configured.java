package com.prilavia.cli.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or method as being set from configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.METHOD})
public @interface Configured 
{
    // A "not set" marker; a defaultValue equal to it means the configured item has no default.
    static final String NULL = "<null>";

    /**
     * The name of the property to be extracted from the configuration.
     */
    String property();
    
    /**
     * Set to true if this argument should be required in configuration.
     */
    boolean required() default false;
    
    /**
     * If non-null, then the default value to use for the configured item
     */
    String defaultValue() default NULL;
    
    /**
     * The description of the configured item
     */
    String description() default NULL;
}
