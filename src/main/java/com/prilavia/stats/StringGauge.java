package com.prilavia.stats;

import com.prilavia.lang.XString;

/**
 * A base class for {@link IStats.Gauge string-valued gauge}
 * statistics. String gauges report the current string
 * value of some operation or event. 
 * 
 */
public abstract class StringGauge extends AbstractGauge {

    /**
     * The gauge type is fixed as String; subclasses supply only the name and the value.
     */
    public StringGauge(final String name) {
        super(name, IStats.Gauge.Type.String);
    }

    /**
     * Gets the gauge value
     * 
     * @return the gauge value
     */
    @Override
    public abstract XString getStringValue();

}
