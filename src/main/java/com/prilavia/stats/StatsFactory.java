package com.prilavia.stats;

/**
 * The StatsFactory allows one to create any one of the supported stats.
 */
public class StatsFactory {

    /**
     * Creates a latency stat with the specified name and sample size set via the
     * <code>nv.stats.series.latency.samplesize</code> Config property or the Stats Series
     * SampleSize if latency stats sample size is not set.
     * 
     * @param name
     *            the name of the stat.
     */
    public static final IStats.Latencies createLatencyStat(String name) {
        // Uses the sample size lookup chain of the latency manager constructor.
        return new Stats.LatencyManager(name);
    }

    /**
     * Creates an latency stat with the specified name and the specified sample size.
     * 
     * @param name
     *            the name of the series stat.
     * @param maxSampleSize
     *            the maximum sample size
     * @return series stats
     */
    public static final IStats.Latencies createLatencyStat(String name, int maxSampleSize) {
        return new Stats.LatencyManager(name, maxSampleSize);
    }

    /**
     * Creates a series stat with the specified name and sample size set via the
     * <code>nv.stats.series.samplesize</code> Config property.
     * 
     * @param name
     *            the name of the stat.
     */
    public static final IStats.Series createSeriesStat(String name) {
        return new Stats.IntSeries(name);
    }

    /**
     * Creates a series stat with the specified name and size.
     * 
     * @param name
     *            the name of the series stat.
     * @param maxSampleSize
     *            the maximum sample size
     * @return series stats
     */
    public static final IStats.Series createSeriesStat(String name, int maxSampleSize) {
        // The size is fixed at creation; once more samples are added, the oldest are overwritten.
        return new Stats.IntSeries(name, maxSampleSize);
    }

    //
    // Counter
    //

    /**
     * Creates a counter stat with the specified name and the default values.
     * 
     * @param name
     * @return counter
     */
    public static final IStats.Counter createCounterStat(String name) {
        // Every call returns a new counter; nothing is cached by name.
        return new Stats.CounterStat(name);
    }

    //
    // Records
    //

    /**
     * Creates a record stat with the specified name.
     * 
     * @param name
     */
    public static final IStats.Records createRecordsStat(String name) {
        // The resulting stat discards every record added to it.
        return new Stats.RecordsManager(name);
    }
}
