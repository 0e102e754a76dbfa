package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getLongValue; the others throw.
 */
public abstract class LongGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public LongGauge(final String name) {
        super(name, Type.Long);
    }

    @Override
    public abstract long getLongValue();
}
