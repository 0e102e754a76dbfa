package com.prilavia.cli;

/**
 * A structure designed to apply a parsed value to its target.
 */
interface ValueApplier
{
    /**
     * Implementations may convert the value to the target type before storing it.
     */
    void applyParsedValue(Object parsedValue) throws Exception;
    Class<?> getTargetType();
}
