package com.prilavia.stats;

/**
 * This interface defines an object that encapsulates an alert condition indicating that a specific
 * statistic has either gone above or below a threshold, or that a previous alert condition has abated.
 */
public interface IStatsAlert {
    /**
     * Abated marks the end of an earlier AboveThreshold or BelowThreshold condition.
     */
    enum Type {
        AboveThreshold, BelowThreshold, Abated
    };

    /**
     * Provides the statistics object that caused this alert.
     * 
     * @return The statistics object that caused this alert.
     */
    IStats getSource();

    /**
     * Provides the name of the statistic that caused the alert.
     * 
     * @return The name of the statistic that caused the alert.
     */
    String getMetricName();

    /**
     * Provides current value of the metric that caused the alert.
     * 
     * @return The current value of the metric that caused the alert.
     */
    Object getMetricValue();

    /**
     * Provides the alert threshold that was breached.
     * 
     * @return The alert threshold.
     */
    Object getMetricAlertThreshold();

    /**
     * Provides the type of alert.
     * 
     * @return The type of alert.
     */
    Type getType();
}
