package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getIntValue; the others throw.
 */
public abstract class IntGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public IntGauge(final String name) {
        super(name, Type.Int);
    }

    @Override
    public abstract int getIntValue();
}
