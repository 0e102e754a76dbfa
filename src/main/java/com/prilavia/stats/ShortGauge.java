package com.prilavia.stats;

/**
 * Gauge of Type.Short whose subclasses supply the value.
 */
public abstract class ShortGauge extends AbstractGauge {

    /**
     * Creates an instance
     *
     * @param name
     */
    public ShortGauge(String name) {
        super(name, Type.Short);
    }

    /* (non-Javadoc)
     * @see com.prilavia.stats.IStats$Gauge#getShortValue()
     */
    @Override
    public abstract short getShortValue();
}
