package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getBooleanValue; the other getters throw.
 */
public abstract class BooleanGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public BooleanGauge(final String name) {
        super(name, Type.Boolean);
    }

    @Override
    public abstract boolean getBooleanValue();
    
}
