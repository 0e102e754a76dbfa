package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getDoubleValue; the other getters throw.
 */
public abstract class DoubleGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public DoubleGauge(final String name) {
        super(name, Type.Double);
    }

    @Override
    public abstract double getDoubleValue();
    
}
