package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getFloatValue; the other getters throw.
 */
public abstract class FloatGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public FloatGauge(final String name) {
        super(name, Type.Float);
    }

    @Override
    public abstract float getFloatValue();
    
}
