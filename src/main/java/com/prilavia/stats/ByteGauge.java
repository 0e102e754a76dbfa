package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getByteValue; the other getters throw.
 */
public abstract class ByteGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public ByteGauge(final String name) {
        super(name, Type.Byte);
    }

    @Override
    public abstract byte getByteValue();
    
}
