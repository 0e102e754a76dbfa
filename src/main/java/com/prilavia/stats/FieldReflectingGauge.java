/*
 * Gauge that reads a field of a given object by reflection on every value request, so each read
 * reports the field's value at that moment. The constructor derives the gauge Type from the
 * field's declared type and makes the field accessible. For fields declared as plain String, it
 * also prepares a reusable XString holder. Each typed getter reads the field only when the gauge's
 * Type matches, turns a null wrapper into zero or false, and wraps any failure in a
 * RuntimeException; a mismatched getter falls through to AbstractGauge, which throws.
 */
package com.prilavia.stats;

import com.prilavia.lang.XString;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class FieldReflectingGauge extends AbstractGauge {

    /**
     * The object the field is read from on every call; the gauge keeps a strong reference to it
     * for its whole life.
     */
    private final Object target;
    private final Field field;
    private final boolean primitive;
    /**
     * Non-null only for String gauges whose field is not an XString; one instance is reused and
     * refilled on each getStringValue() call.
     */
    private final XString stringHolder;

    public FieldReflectingGauge(String gaugeName, Object target, Field field) {
        // getType must be static because it runs as the argument to super(...), before any
        // instance field exists. An unsupported field type throws IllegalArgumentException here,
        // so no gauge is built.
        super(gaugeName, getType(field));
        // Lets the reflective reads below succeed on private or otherwise inaccessible fields.
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        this.primitive = field.getClass().isPrimitive();
        // A field typed String maps to Type.String but holds a java.lang.String, so its value has
        // to be placed in an XString before it can be returned; an XString-typed field is returned
        // directly.
        if (type == Type.String && !XString.class.isAssignableFrom(field.getType())) {
            this.stringHolder = XString.create(16, true);
        } else {
            this.stringHolder = null;
        }
        this.target = target;
        this.field = field;
    }

    /**
     * Maps both the primitive and the wrapper form to one Type, e.g. a field declared long or Long
     * gives Type.Long. String and any XString subtype give Type.String. Anything else, such as an
     * Object or array field, throws IllegalArgumentException.
     */
    private static final Type getType(Field field) {
        Class<?> javaType = field.getType();

        if (javaType.equals(Boolean.class) || javaType.equals(boolean.class)) {
            return Type.Boolean;
        } else if (javaType.equals(Byte.class) || javaType.equals(byte.class)) {
            return Type.Byte;
        } else if (javaType.equals(Short.class) || javaType.equals(short.class)) {
            return Type.Short;
        } else if (javaType.equals(Integer.class) || javaType.equals(int.class)) {
            return Type.Int;
        } else if (javaType.equals(Long.class) || javaType.equals(long.class)) {
            return Type.Long;
        } else if (javaType.equals(Float.class) || javaType.equals(float.class)) {
            return Type.Float;
        } else if (javaType.equals(Double.class) || javaType.equals(double.class)) {
            return Type.Double;
        } else if (javaType.equals(Character.class) || javaType.equals(char.class)) {
            return Type.Char;
        } else if (javaType.equals(String.class) || XString.class.isAssignableFrom(javaType)) {
            return Type.String;
        } else {
            throw new IllegalArgumentException(
                    "Gauge field type is not a supported Gauge type: " + field);
        }
    }

    @Override
    public final boolean getBooleanValue() {
        // The Type is fixed by the field, so on a gauge of another type this method always reaches
        // the else branch, where AbstractGauge throws IllegalStateException. The other getters
        // below have the same shape.
        if (this.type == Type.Boolean) {
            try {
                if (this.primitive) {
                    return this.field.getBoolean(this.target);
                } else {
                    // Field.get returns a primitive field's value boxed, so this cast works for
                    // both boolean and Boolean fields; a null Boolean reads as false.
                    Boolean value = (Boolean) this.field.get(this.target);
                    return value == null ? false : value.booleanValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getBooleanValue();
        }
    }

    @Override
    public final byte getByteValue() {
        if (this.type == Type.Byte) {
            try {
                if (this.primitive) {
                    return this.field.getByte(this.target);
                } else {
                    Byte value = (Byte) this.field.get(this.target);
                    // A null Byte reads as 0, so an unset wrapper field cannot be told apart from
                    // a real zero; the Char, Short, Int, Long, Float and Double getters do the
                    // same.
                    return value == null ? (byte) 0 : value.byteValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getByteValue();
        }
    }

    @Override
    public final char getCharValue() {
        if (this.type == Type.Char) {
            try {
                if (this.primitive) {
                    return this.field.getChar(this.target);
                } else {
                    Character value = (Character) this.field.get(this.target);
                    return value == null ? (char) 0 : value.charValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getCharValue();
        }
    }

    @Override
    public final short getShortValue() {
        if (this.type == Type.Short) {
            try {
                if (this.primitive) {
                    return this.field.getShort(this.target);
                } else {
                    Short value = (Short) this.field.get(this.target);
                    return value == null ? (short) 0 : value.shortValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getShortValue();
        }
    }

    @Override
    public final int getIntValue() {
        if (this.type == Type.Int) {
            try {
                if (this.primitive) {
                    return this.field.getInt(this.target);
                } else {
                    Integer value = (Integer) this.field.get(this.target);
                    return value == null ? 0 : value.intValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getIntValue();
        }
    }

    @Override
    public final long getLongValue() {
        if (this.type == Type.Long) {
            try {
                if (this.primitive) {
                    return this.field.getLong(this.target);
                } else {
                    Long value = (Long) this.field.get(this.target);
                    return value == null ? (long) 0 : value.longValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getLongValue();
        }
    }

    @Override
    public final float getFloatValue() {
        if (this.type == Type.Float) {
            try {
                if (this.primitive) {
                    return this.field.getFloat(this.target);
                } else {
                    Float value = (Float) this.field.get(this.target);
                    return value == null ? (float) 0 : value.floatValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getFloatValue();
        }
    }

    @Override
    public final double getDoubleValue() {
        if (this.type == Type.Double) {
            try {
                if (this.primitive) {
                    return this.field.getDouble(this.target);
                } else {
                    Double value = (Double) this.field.get(this.target);
                    return value == null ? (double) 0 : value.doubleValue();
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getDoubleValue();
        }
    }

    @Override
    public final XString getStringValue() {
        if (this.type == Type.String) {
            try {
                if (this.stringHolder != null) {
                    // The reflected String is passed to the shared holder's setValue and that same
                    // holder is returned, so a caller that keeps the result sees whatever the next
                    // call sets.
                    this.stringHolder.setValue((String) this.field.get(this.target));
                    return this.stringHolder;
                } else {
                    // An XString-typed field is returned as the very object the target holds, and
                    // it may be null.
                    return (XString) this.field.get(this.target);
                }
            } catch (Throwable thrown) {
                throw new RuntimeException(
                        "Unable to get value for " + this.name + ": " + thrown.getMessage(), thrown);
            }
        } else {
            return super.getStringValue();
        }
    }

    @Override
    public final void get(final StringBuilder builder, NumberFormat format) {
        // Same dispatch as AbstractGauge.get, declared final here so subclasses cannot change how
        // reflected values are rendered. Numeric values go through the NumberFormat; booleans,
        // chars and strings are appended directly, and a null string appends "null".
        switch (this.type) {
            case Boolean:
                builder.append(getBooleanValue());
                break;
            case Byte:
                builder.append(format.format(getByteValue()));
                break;
            case Double:
                builder.append(format.format(getDoubleValue()));
                break;
            case Float:
                builder.append(format.format(getFloatValue()));
                break;
            case Int:
                builder.append(format.format(getIntValue()));
                break;
            case Long:
                builder.append(format.format(getLongValue()));
                break;
            case Short:
                builder.append(format.format(getShortValue()));
                break;
            case Char:
                builder.append(getCharValue());
                break;
            case String:
                builder.append(getStringValue());
                break;
            default:
                break;
        }
    }
}
