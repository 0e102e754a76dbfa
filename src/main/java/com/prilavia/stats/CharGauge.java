package com.prilavia.stats;

/**
 * Gauge whose subclasses supply only getCharValue; the other getters throw.
 */
public abstract class CharGauge extends AbstractGauge {

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the gauge.
     */
    public CharGauge(final String name) {
        super(name, Type.Char);
    }

    @Override
    public abstract char getCharValue();
    
}
