/*
 * Exposes a value read from a zero-argument method, called on a fixed target object through
 * reflection, as a gauge whose type comes from the method's declared return type. The static type
 * check runs inside the constructor's super call, so an unsupported accessor fails before any
 * field is set. Each typed getter invokes the accessor only when it matches the gauge type and
 * defers to the superclass otherwise. The get method picks the matching getter by type and appends
 * its result as text.
 */
package com.prilavia.stats;

import com.prilavia.lang.XString;

import java.lang.reflect.Method;
import java.text.NumberFormat;

public class MethodReflectingGauge extends AbstractGauge {

    /**
     * Gets the type of the gauge from the accessor return type
     *
     * @param accessor
     *
     * @return Type
     */
    private static final Type getType(Method accessor) {
        // Boxed and primitive forms map to the same gauge type, so an accessor declared as int or
        // as Integer both yield Type.Int.
        Class<?> javaType = accessor.getReturnType();
        if(javaType == null || javaType == Void.class) {
            throw new IllegalArgumentException("Return type for Gauge accessor method cannot be Void: ... " + accessor.toString());
        } else if(accessor.getParameterTypes().length != 0) {
            throw new IllegalArgumentException("Gauge accessor method must have 0 arguments: " + accessor.toString());
        } else if(javaType.equals(Boolean.class) || javaType.equals(boolean.class)) {
            return Type.Boolean;
        } else if(javaType.equals(Byte.class) || javaType.equals(byte.class)) {
            return Type.Byte;
        } else if(javaType.equals(Short.class) || javaType.equals(short.class)) {
            return Type.Short;
        } else if(javaType.equals(Integer.class) || javaType.equals(int.class)) {
            return Type.Int;
        } else if(javaType.equals(Long.class) || javaType.equals(long.class)) {
            return Type.Long;
        } else if(javaType.equals(Float.class) || javaType.equals(float.class)) {
            return Type.Float;
        } else if(javaType.equals(Double.class) || javaType.equals(double.class)) {
            return Type.Double;
        } else if(javaType.equals(Character.class) || javaType.equals(char.class)) {
            return Type.Char;
        } else if(javaType.equals(String.class) || XString.class.isAssignableFrom(javaType)) {
            return Type.String;
        } else {
            throw new IllegalArgumentException("Gauge accessor return type is not a supported Gauge type: " + accessor.toString());
        }
    }

    /**
     * Creates an instance
     *
     * @param name
     * @param target
     * @param accessor
     */
    public MethodReflectingGauge(String name, Object target, Method accessor) {
        super(name, getType(accessor));
        // Enabling access lets the gauge read accessors that are not public, such as a private
        // getter on the target.
        if(!accessor.isAccessible()) {
            accessor.setAccessible(true);
        }
        this.target = target;
        this.accessor = accessor;
        // A reusable XString holder is created only for accessors that return String, not XString.
        // getStringValue copies each String result into it.
        if(type == Type.String && !XString.class.isAssignableFrom(accessor.getReturnType())) {
            this.stringHolder = XString.create(16, true);
        } else {
            this.stringHolder = null;
        }
    }

    @Override
    public final boolean getBooleanValue() {
        if (type == Type.Boolean) {
            try {
                // A null result is reported as false. Any failure in the call, including an
                // exception thrown by the accessor itself, is rethrown as a RuntimeException
                // naming the gauge.
                Boolean value = (Boolean) this.accessor.invoke(this.target);
                return value == null ? false : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getBooleanValue();
        }
    }

    @Override
    public final byte getByteValue() {
        if (type == Type.Byte) {
            try {
                Byte value = (Byte) this.accessor.invoke(this.target);
                // A null boxed result unboxes to 0 rather than throwing a NullPointerException.
                // For example, an accessor returning a null Byte reads as 0.
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getByteValue();
        }
    }

    @Override
    public final char getCharValue() {
        if (type == Type.Char) {
            try {
                Character value = (Character) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getCharValue();
        }
    }

    @Override
    public final short getShortValue() {
        if (type == Type.Short) {
            try {
                Short value = (Short) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getShortValue();
        }
    }

    @Override
    public final int getIntValue() {
        if (type == Type.Int) {
            try {
                Integer value = (Integer) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getIntValue();
        }
    }

    @Override
    public final long getLongValue() {
        if (type == Type.Long) {
            try {
                Long value = (Long) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getLongValue();
        }
    }

    @Override
    public final float getFloatValue() {
        if (type == Type.Float) {
            try {
                Float value = (Float) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getFloatValue();
        }
    }

    @Override
    public final double getDoubleValue() {
        if (type == Type.Double) {
            try {
                Double value = (Double) this.accessor.invoke(this.target);
                return value == null ? 0 : value;
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getDoubleValue();
        }
    }

    @Override
    public final XString getStringValue() {
        if (type == Type.String) {
            try {
                if (this.stringHolder != null) {
                    // Each call overwrites the shared holder and returns that same instance. A
                    // caller that keeps the returned XString therefore sees it change on the next
                    // read.
                    this.stringHolder.setValue((String)this.accessor.invoke(this.target));
                    return this.stringHolder;
                } else {
                    // An XString-returning accessor's result is passed through as is, so it may be
                    // null.
                    return (XString) this.accessor.invoke(this.target);
                }
            } catch (Throwable t) {
                throw new RuntimeException("Unable to get value for " + this.name + ": " + t.getMessage(),
                    t);
            }
        } else {
            return super.getStringValue();
        }
    }

    @Override
    public final void get(StringBuilder toStringBuilder, NumberFormat f) {
        // Numeric types go through the supplied NumberFormat. Byte, short, int and long widen to
        // its long overload, and float widens to its double overload. For example, an Int gauge
        // reading 1234 appends whatever f.format(1234L) produces.
        switch (this.type) {
        case Boolean:
            // Booleans and chars bypass the NumberFormat and are appended directly.
            toStringBuilder.append(getBooleanValue());
            break;
        case Byte:
            toStringBuilder.append(f.format(getByteValue()));
            break;
        case Double:
            toStringBuilder.append(f.format(getDoubleValue()));
            break;
        case Float:
            toStringBuilder.append(f.format(getFloatValue()));
            break;
        case Int:
            toStringBuilder.append(f.format(getIntValue()));
            break;
        case Long:
            toStringBuilder.append(f.format(getLongValue()));
            break;
        case Short:
            toStringBuilder.append(f.format(getShortValue()));
            break;
        case Char:
            toStringBuilder.append(getCharValue());
            break;
        case String:
            // This uses StringBuilder.append(Object), so the XString's toString text is appended,
            // and a null value appends "null".
            toStringBuilder.append(getStringValue());
            break;
        default:
            break;
        }
    }

    /**
     * The object the accessor is invoked on. Under Method.invoke it may be null only if the
     * accessor is static.
     */
    private final Object target;
    private final Method accessor;
    /**
     * This is non-null only for String-returning accessors, and it is shared across all
     * getStringValue calls on this gauge.
     */
    private final XString stringHolder;
}
