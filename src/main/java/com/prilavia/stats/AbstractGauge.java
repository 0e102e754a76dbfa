/*
 * Base class for named gauges that each have one fixed value type. The constructor fixes the name,
 * wrapped once as an XString, and the Type. Every typed getter here throws IllegalStateException,
 * so a subclass must override the one getter that matches its Type. get(StringBuilder,
 * NumberFormat) reads the Type and calls that getter, so it works unchanged for any subclass that
 * overrides it.
 */
package com.prilavia.stats;

import com.prilavia.lang.XString;

import java.text.NumberFormat;

public abstract class AbstractGauge implements IStats.Gauge {
    /**
     * Set once in the constructor; it decides which getter get() calls and which getter counts as
     * the gauge's own.
     */
    protected final Type type;
    /**
     * Wrapped once at construction, so getNameAsRaw() returns the same XString every time and
     * getName() reads its value.
     */
    protected final XString name;
    
    /**
     * Package-private, so only classes in this package can extend it directly; the typed
     * subclasses pass their own Type constant here.
     */
    AbstractGauge(String name, Type type) {
        this.name = XString.create(name);
        this.type = type;
    }
    
    @Override
    public final Type getType() {
        return type;
    }

    @Override
    public final String getName() {
        return name.getValue();
    }
    
    @Override
    public final XString getNameAsRaw() {
        return name;
    }

    @Override
    public boolean getBooleanValue() {
        // Both branches throw. The first covers a caller asking for the wrong type, e.g.
        // getBooleanValue() on an Int gauge gives "Cannot call getBooleanValue() on a Int Gauge.".
        // The second covers a Boolean gauge that did not override this method. The other typed
        // getters below follow the same pattern.
        if (type != Type.Boolean) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getBooleanValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getBooleanValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public byte getByteValue() {
        if (type != Type.Byte) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getByteValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getByteValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public char getCharValue() {
        if (type != Type.Char) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getCharValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getCharValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public short getShortValue() {
        if (type != Type.Short) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getShortValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getShortValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public int getIntValue() {
        if (type != Type.Int) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getIntValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getIntValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public long getLongValue() {
        if (type != Type.Long) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getLongValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getLongValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public float getFloatValue() {
        if (type != Type.Float) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getFloatValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getFloatValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public double getDoubleValue() {
        if (type != Type.Double) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getDoubleValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getDoubleValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public XString getStringValue() {
        if (type != Type.String) {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: Cannot call getStringValue() on a " + type + " Gauge.");
        } else {
            throw new IllegalStateException("'" + name.getValue() + "' Gauge: getStringValue() must be overridden by a " + type + " Gauge.");
        }
    }

    @Override
    public void get(final StringBuilder builder, NumberFormat format) {
        // Only the getter matching the fixed Type is called, so no other getter's exception can
        // surface here.
        switch (type) {
            case Boolean:
                // Booleans and chars are appended as they are, without going through the
                // NumberFormat.
                builder.append(getBooleanValue());
                break;
            case Byte:
                // NumberFormat has format(long) and format(double) overloads, so byte, short and
                // int values widen to long and float widens to double before formatting.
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
                // Uses StringBuilder.append(Object), which appends "null" when the value is null.
                builder.append(getStringValue());
                break;
            // Not reached today because all nine Type constants have cases; a new constant would
            // append nothing.
            default:
                break;
        }
    }
  
}
