package com.prilavia.cli;

import com.prilavia.util.UtlDataTypes;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Parsed value applier for fields annotate with {@link Option}, {@link Argument} or {@link RemainingArgs}
 *
 */
final class FieldValueApplier implements ValueApplier {

    private final Field field;

    private final Object containerObject;

    /**
     * Creates a new FieldValueApplier for the specified field
     * 
     * @param fieldContainer
     *            The object that contains the field
     * @param field
     *            The field
     */
    FieldValueApplier(Object fieldContainer, Field field) {
        this.field = field;
        this.containerObject = fieldContainer;
        // The field is made accessible once here, so private fields can be written without further
        // checks in applyParsedValue.
        this.field.setAccessible(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.prilavia.cli.ValueApplier#applyParsedValue(java.lang.Object)
     */
    @Override
    public final void applyParsedValue(Object val) throws Exception {

        // The value is converted to the field's declared type first, so the instanceof chain below
        // matches the field's own type.
        val = UtlDataTypes.convert(field.getType(), val);
        // No value gives a primitive field its zero value (false, 0).
        if(val == null && field.getType().isPrimitive()) {
            val = Array.get(Array.newInstance(field.getType(), 1), 0);
        }

        if(val != null && field.getType().isPrimitive()) {
            // A Boolean returns right away. The other primitive setters fall through to field.set
            // with the same value.
            if(val instanceof Boolean) {
                field.setBoolean(containerObject, ((Boolean)val).booleanValue());
                return;
            }
            else if(val instanceof Byte) {
                field.setByte(containerObject, ((Byte)val).byteValue());
            }
            else if(val instanceof Character) {
                field.setChar(containerObject, ((Character)val).charValue());
            }
            else if(val instanceof Short) {
                field.setShort(containerObject, ((Short)val).shortValue());
            }
            else if(val instanceof Integer) {
                field.setInt(containerObject, ((Integer)val).intValue());
            }
            else if(val instanceof Long) {
                field.setLong(containerObject, ((Long)val).longValue());
            }
            else if(val instanceof Float) {
                field.setFloat(containerObject, ((Float)val).floatValue());
            }
            else if(val instanceof Double) {
                field.setDouble(containerObject, ((Double)val).doubleValue());
            }
        }
        // A null value reaches this call directly only for a reference field.
        field.set(containerObject, val);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.prilavia.cli.ValueApplier#getTargetType()
     */
    @Override
    public final Class<?> getTargetType() {
        return field.getType();
    }
}
