package com.prilavia.cli;

import com.prilavia.util.UtlDataTypes;

import java.lang.reflect.Array;

/**
 * A ValueApplier that applies the parsed CLI value to the commands arguments array.
 */
final class ParameterValueApplier implements ValueApplier
{
    private final Object[] arguments;
    private final int argPos;
    private final Class<?> argType;

    ParameterValueApplier(Object[] parameters, Class<?> argType, int position)
    {
        this.arguments = parameters;
        this.argPos = position;
        this.argType = argType;
    }

    @Override
    public void applyParsedValue(Object value) throws Exception
    {
        // Writes into the shared arguments array owned by the caller; argPos must be within its
        // bounds.
        Object val = UtlDataTypes.convert(this.argType,value);
        // No value gives a primitive parameter its zero value (false, 0), which invoke accepts.
        if (val == null && this.argType.isPrimitive())
            val = Array.get(Array.newInstance(this.argType, 1), 0);
        this.arguments[this.argPos] = val;
    }
    
    @Override
    public Class<?> getTargetType()
    {
        return this.argType;
    }
}
