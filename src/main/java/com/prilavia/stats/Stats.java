/*
 * Gives statistics objects a shared base that keeps named metrics with optional alert thresholds
 * and a set of alert listeners. It also defines the concrete stat kinds: a counter with interval
 * rates, an int sample ring, a latency sample ring and a records stub. Each instance owns a
 * StatsLogger that calls back through StatsLoggerCallback. On each cycle, before() re-evaluates
 * every metric's alert state and notifies listeners, then get() writes the subclass output. A
 * named instance gets a numeric suffix and is put in StatsRegistry when constructed, and close()
 * removes it again. Periodic output starts only when the subclass calls
 * startPeriodicOutputIfConfigured or startPeriodicOutput.
 */
package com.prilavia.stats;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import com.prilavia.config.Config;
import com.prilavia.env.Env;
import com.prilavia.lang.XString;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThread;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The abstract class from which all Stats types are derived
 */
public abstract class Stats implements IStats {

    /**
     * The interface implemented by all stats listeners.
     */
    public interface IAlertListener {
        /**
         * Called when a stats alert is signaled.
         * 
         * @param alert
         *            the alert signaled.
         */
        public void onStatsAlert(IStatsAlert alert);
    };

    /**
     * Adapter handed to the StatsLogger by the constructor. It forwards the logger's init and get
     * calls to the enclosing Stats object and checks alerts before each output.
     */
    private final class StatsLoggerCallback implements StatsLogger.Callback {

        @Override
        public final void init() {
            // The default CPU affinity mask is applied before the subclass init runs, on whatever
            // thread the logger uses to call init.
            UtlThread.setDefaultCPUAffinityMask();
            Stats.this.init();
        }

        @Override
        public final void before() {
            // Alerts are evaluated here rather than in setValue, so listeners hear about a
            // threshold crossing at most once per logger cycle, from the logger's thread.
            for (Metric<?> m : metrics.values()) {
                m.fireAlerts();
            }
        }

        @Override
        public final void get(StringBuilder sb) {
            // Writes through the enclosing instance's get, so the output format is decided by the
            // concrete subclass.
            Stats.this.get(sb);
        }

        /**
         * Nothing happens after output; the hook exists only to satisfy the callback contract.
         */
        @Override
        public final void after() {
        }
    };

    /**
     * Pairs a metric with the alert type computed when it fired. Name, value and threshold are
     * read from the metric each time a getter is called, not captured at construction.
     */
    private final class StatsAlert implements IStatsAlert {

        private final Metric<?> metric;
        private final Type type;

        StatsAlert(Metric<?> metric, Type type) {
            this.metric = metric;
            this.type = type;
        }

        @Override
        public final IStats getSource() {
            // The source is the enclosing Stats object, not the metric, so listeners can tell
            // which stats instance raised it.
            return Stats.this;
        }

        @Override
        public final String getMetricName() {
            return metric.getName();
        }

        @Override
        public final Object getMetricValue() {
            // Read at call time, so a listener that keeps the alert and reads it later may see a
            // value newer than the one that triggered it.
            return metric.getValue();
        }

        @Override
        public final Object getMetricAlertThreshold() {
            return metric.getAlertThreshold();
        }

        @Override
        public final Type getType() {
            return type;
        }
    };

    /**
     * A named value with an optional threshold, judged by the subclass's getAlert. Constructing
     * one registers it in the enclosing instance's metrics map, so it is checked on every logger
     * cycle from then on.
     */
    protected abstract class Metric<T> {

        private final String name;
        /**
         * Starts as Abated, so a metric that never crosses its threshold never produces a
         * notification.
         */
        private IStatsAlert.Type lastAlert = IStatsAlert.Type.Abated;
        /**
         * Defaults to high-water-mark mode: alerting when the value rises above the threshold,
         * until setAlertThreshold says otherwise.
         */
        protected boolean isHwm = true;
        protected T currentValue;
        protected T alertThreshold;

        /**
         * @param name
         *            Name of the metric
         */
        protected Metric(String name) {
            this.name = name;
            // ConcurrentHashMap.put replaces any metric already stored under the same name, so
            // only the latest metric with a given name is checked for alerts.
            metrics.put(name, this);
        }

        /**
         * @return alert
         */
        abstract IStatsAlert.Type getAlert();

        /**
         * Notifies when the alert type changes, and on every call while it is not Abated. Example
         * sequence Abated, AboveThreshold, AboveThreshold, Abated: calls 2, 3 and 4 notify (4
         * reports the return to Abated), and later Abated calls stay silent.
         */
        final void fireAlerts() {
            IStatsAlert.Type currentAlert = getAlert();
            if (lastAlert != getAlert() || currentAlert != IStatsAlert.Type.Abated) {
                lastAlert = currentAlert;
                for (IAlertListener listener : listeners.keySet()) {
                    // Each listener receives its own StatsAlert object built from the same metric
                    // and type.
                    listener.onStatsAlert(new StatsAlert(this, currentAlert));
                }
            }
        }

        /**
         * @return name of this stat.
         */
        public final String getName() {
            return name;
        }

        /**
         * Set the current value of the metric
         * 
         * @param value
         */
        public final void setValue(T value) {
            // Only stores the value; alert state is examined later, when the logger cycle calls
            // fireAlerts.
            this.currentValue = value;
        }

        /**
         * @return current value
         */
        public final T getValue() {
            return currentValue;
        }

        /**
         * Set the alert threshold. If <code>isHWM</code> is true, the alert will be
         * triggered when the value is above the set threshold. If
         * <code>isHWM</code> is false, the alert will be triggered when the value is below
         * the threshold.
         * 
         * @param threshold
         * @param isHWM
         */
        public final void setAlertThreshold(T threshold, boolean isHWM) {
            // Threshold and direction are stored together. For LongMetric, a null threshold turns
            // alerting off.
            this.alertThreshold = threshold;
            this.isHwm = isHWM;
        }

        /**
         * @return alert threshold value
         */
        public final T getAlertThreshold() {
            return alertThreshold;
        }
    };

    /**
     * Metric holding boxed Long values, compared numerically against the threshold in the chosen
     * direction.
     */
    protected final class LongMetric extends Metric<Long> {

        /**
         * @param name
         */
        public LongMetric(String name) {
            super(name);
        }

        @Override
        final IStatsAlert.Type getAlert() {
            // A null threshold or null value reports Abated before any comparison, which keeps the
            // later unboxing from seeing null.
            if (alertThreshold == null) {
                return IStatsAlert.Type.Abated;
            }
            if (currentValue == null) {
                return IStatsAlert.Type.Abated;
            }
            // The comparisons are strict. With threshold 100 in high-water mode, 100 is Abated and
            // 101 is AboveThreshold. In low-water mode, 99 is BelowThreshold and 100 is Abated.
            if (isHwm && currentValue > alertThreshold) {
                return IStatsAlert.Type.AboveThreshold;
            }
            if (!isHwm && currentValue < alertThreshold) {
                return IStatsAlert.Type.BelowThreshold;
            }
            return IStatsAlert.Type.Abated;
        }
    };

    /**
     * A running counter plus two snapshots, current and last, taken by compute. get derives from
     * them the total, the interval delta, the overall rate and the interval rate, each per second.
     */
    static final class CounterStat implements Counter {

        private final XString name;

        // last stat's values
        private long firstTs = 0;
        /**
         * lastValue and lastTs hold the snapshot taken by the previous compute; they are the
         * baseline for the interval delta and interval rate.
         */
        private long lastValue;
        private long lastTs;

        // current values;
        private long currentValue;
        /**
         * Time in milliseconds of the latest compute; zero means compute has not run since
         * construction or reset.
         */
        private long currentTs;

        /**
         * The live count is volatile so get and compute on another thread see the latest
         * increments.
         */
        private volatile long value;

        CounterStat(String name) {
            this.name = XString.create(name);
        }

        /**
         * Creates a counter stat with the specified name and the default values.
         * 
         * @param name
         * @return counter
         */
        public static Counter create(String name) {
            // Delegates to StatsFactory.createCounterStat, which constructs a new CounterStat each
            // time; no instance is shared by name.
            return StatsFactory.createCounterStat(name);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final String getName() {
            return name.getValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final XString getNameAsRaw() {
            return name;
        }

        public final void increment() {
            value++;
            // The first increment fixes firstTs, which is the origin for the overall rate and for
            // the first interval's start.
            if (firstTs == 0) {
                firstTs = System.currentTimeMillis();
            }
        }

        public final void increment(int count) {
            // count is added as given, so zero or negative counts are accepted, and even a zero
            // count sets firstTs on the first call.
            value += count;
            if (firstTs == 0) {
                firstTs = System.currentTimeMillis();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long getCount() {
            return value;
        }

        public void compute() {
            // Shifts the current snapshot to "last" before taking a new one, so the delta covers
            // exactly one compute interval; the first interval runs from the first increment.
            lastValue = currentValue;
            lastTs = currentTs != 0 ? currentTs : firstTs;
            currentTs = System.currentTimeMillis();
            currentValue = value;
        }

        /**
         * Clears the live value and both snapshots but leaves firstTs unchanged, so the overall
         * rate after a reset is still measured from the very first increment.
         */
        public void reset() {
            lastValue = 0;
            lastTs = 0;
            currentTs = 0;
            currentValue = 0;
            value = 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void get(StringBuilder sb, NumberFormat format) {
            // Prints "value delta (rate deltaRate) " from the compute snapshots, not the live
            // count. Example: firstTs 1000, prior compute at 11000 with 50, current at 21000 with
            // 150. This gives 150, 100, rate 150*1000/20000 = 7.5 and interval rate 100*1000/10000
            // = 10.
            if (value > 0) {
                String valueStr = format.format(currentValue);
                String deltaValueStr = format.format(currentValue - lastValue);
                String rateStr = format.format(currentValue * 1000f / (currentTs - firstTs));
                String deltaRateStr = format.format((currentValue - lastValue) * 1000f / (currentTs - lastTs));
                sb.append(valueStr).append(" ").append(deltaValueStr).append(" (").append(rateStr).append(" ").append(deltaRateStr).append(") ");
            } else {
                // Zero placeholder used when nothing has been counted since construction or reset.
                sb.append("0(0 0) ");
            }
        }
    };

    /**
     * A fixed ring of SIZE samples written at slot count % SIZE. compute sorts a copy of the
     * filled part and stores Colt Descriptive statistics, truncated to int, in computed for the
     * getters and formatters.
     */
    static class IntSeries implements Series {

        // the name of the stat
        private final XString name;

        // the default size of the series
        private final int SIZE;

        // the series (we use doubles in order to reuse the colt library)
        private final double[] values;

        // the values while we are computing stats
        private final double[] valuesForCompute;
        /**
         * Colt's DoubleArrayList wraps the given array without copying. compute's setSize
         * therefore decides how many leading sorted elements Descriptive reads, with no allocation
         * per compute.
         */
        private final DoubleArrayList listForCompute;

        // the computed stats
        private final Computed computed;

        private final Tracer tracer;

        /**
         * Counts add calls since construction or the last reset. This equals the sequence number
         * of the newest sample and drives slot choice and computeSize.
         */
        private final AtomicLong count;

        /**
         * Results of the last compute that had samples. Each field starts at -1 (sample at 0)
         * until then, and fields are written one at a time.
         */
        private final class Computed {
            public volatile int sample = 0;
            public volatile int min = -1;
            public volatile int max = -1;
            public volatile int mean = -1;
            public volatile int median = -1;
            public volatile int pct75 = -1;
            public volatile int pct90 = -1;
            public volatile int pct99 = -1;
            public volatile int pct999 = -1;
            public volatile int pct9999 = -1;
        }

        /**
         * Creates an int series stats with the specified name and the default values.
         * 
         * @param name
         *            the name of the stats.
         */
        IntSeries(String name) {
            // Reads the sample size from nv.stats.series.samplesize, falling back to
            // PROP_SERIES_SAMPLE_SIZE_DEFAULT.
            this(name, Config.getValue("nv.stats.series.samplesize", PROP_SERIES_SAMPLE_SIZE_DEFAULT));
        }

        /**
         * Creates an int series stats with the specified name and sample size.
         * 
         * @param name
         * @param sampleSize
         *            the sample size to use.
         */
        IntSeries(String name, int sampleSize) {
            this.name = XString.create(name);

            this.computed = new Computed();

            // sampleSize must be positive. Zero makes counter % SIZE in add throw
            // ArithmeticException, and a negative value makes array creation throw.
            this.SIZE = sampleSize;
            this.values = new double[SIZE];

            this.valuesForCompute = new double[SIZE];
            this.listForCompute = new DoubleArrayList(valuesForCompute);
            // Clearing sets the list size to zero while keeping valuesForCompute as the backing
            // array that compute fills.
            listForCompute.clear();

            this.tracer = Tracer.get("nv.stats.latencymanager");
            tracer.log(tracePrefix() + " Using sample size '" + SIZE + "'", Tracer.Level.VERBOSE);

            count = new AtomicLong(0);
        }

        private final String tracePrefix() {
            return "[IntSeries '" + name + "']";
        }

        private final int computeSize() {
            long count = count();
            // Number of valid samples in the ring: the count until the ring is full, SIZE after
            // that. With SIZE 4: count 3 gives 3, count 8 gives 4, count 10 gives 4, so after a
            // wrap the whole ring is reported.
            return (int) Math.min(count, SIZE);
        }

        /**
         * Copies the filled prefix so add can keep writing into values while sorting proceeds.
         * Sorting is required because Colt's median and quantile read the list as sorted
         * ascending. With no samples the previous computed results are left untouched. Example:
         * sorted 10, 20, 30, 40 gives median 25 and 75th percentile 32.5, stored as 32.
         */
        public final void compute() {
            // grab the count
            int computeSize = computeSize();

            // compute if there were actually any samples.
            if (computeSize > 0) {
                listForCompute.setSize(computeSize);

                // copy the series so we can sort.
                System.arraycopy(values, 0, valuesForCompute, 0, computeSize);
                Arrays.sort(valuesForCompute, 0, computeSize);

                // sample reports ring occupancy, at most SIZE, not the total number of adds.
                computed.sample = computeSize;
                // Each double result is cast to int, which truncates toward zero.
                computed.mean = (int) Descriptive.mean(listForCompute);
                computed.median = (int) Descriptive.median(listForCompute);
                computed.min = (int) Descriptive.min(listForCompute);
                computed.max = (int) Descriptive.max(listForCompute);
                computed.pct75 = (int) Descriptive.quantile(listForCompute, 0.75);
                computed.pct90 = (int) Descriptive.quantile(listForCompute, 0.90);
                computed.pct99 = (int) Descriptive.quantile(listForCompute, 0.99);
                computed.pct999 = (int) Descriptive.quantile(listForCompute, 0.999);
                computed.pct9999 = (int) Descriptive.quantile(listForCompute, 0.9999);
            }
        }

        /**
         * @return count of elements in this stats.
         */
        public final long count() {
            return count.get();
        }

        /**
         * Outputs the stats to the specified stream builder
         * 
         * @param sb
         */
        public final void get(StringBuilder sb, boolean csv) {
            // CSV row with columns in this order: name, sample, min, max, mean, median, 75th,
            // 90th, 99th, 99.9th and 99.99th percentile, ending with a newline.
            if (csv) {
                sb.append(name.getValue()).append(",").append(computed.sample).append(",").append(computed.min).append(",").append(computed.max).append(",").append(computed.mean).append(",").append(computed.median).append(",").append(computed.pct75).append(",")
                        .append(computed.pct90).append(",").append(computed.pct99).append(",").append(computed.pct999).append(",").append(computed.pct9999).append("\n");
            } else {
                sb.append("...[").append(name).append("] [sample=").append(computed.sample).append(", min=").append(computed.min).append(" max=").append(computed.max).append(" mean=").append(computed.mean).append(" median=").append(computed.median).append(" 75%ile=")
                        .append(computed.pct75).append(" 90%ile=").append(computed.pct90).append(" 99%ile=").append(computed.pct99).append(" 99.9%ile=").append(computed.pct999).append(" 99.99%ile=").append(computed.pct9999).append("]").append("\n");
            }
        }

        /**
         * Outputs the stats to the specified stream builder.
         * 
         * @param sb
         */
        public final void get(StringBuilder sb) {
            get(sb, false);
        }

        //
        // START -- Series
        //

        /**
         * {@inheritDoc}
         */
        @Override
        public final String getName() {
            return name.getValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final XString getNameAsRaw() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Series.Type getType() {
            return Series.Type.Int;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int size() {
            return SIZE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long add(double val) {
            // getAndIncrement gives each caller a distinct counter, so concurrent adds within one
            // lap land in different slots. Returns the new count, a one-based sequence number.
            // With SIZE 4, the fifth add gets counter 4, writes slot 0 over the first sample and
            // returns 5.
            final long counter = count.getAndIncrement();
            final int slot = (int) (counter % SIZE);

            values[slot] = val;
            return counter + 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long sequenceNumber() {
            return count.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long sample() {
            return computed.sample;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double min() {
            return computed.min;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double max() {
            return computed.max;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double mean() {
            return computed.mean;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double median() {
            return computed.median;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct75() {
            return computed.pct75;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct90() {
            return computed.pct90;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct99() {
            return computed.pct99;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct999() {
            return computed.pct999;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct9999() {
            return computed.pct9999;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void get(StringBuilder sb, NumberFormat format) {
            // A null format falls back to the plain-text form without number formatting.
            if (format == null) {
                get(sb, false);
            } else {
                sb.append("...[").append(name).append("] [sample=").append(format.format(computed.sample)).append(", min=").append(format.format(computed.min)).append(" max=").append(format.format(computed.max)).append(" mean=").append(format.format(computed.mean))
                        .append(" median=").append(format.format(computed.median)).append(" 75%ile=").append(format.format(computed.pct75)).append(" 90%ile=").append(format.format(computed.pct90)).append(" 99%ile=").append(format.format(computed.pct99))
                        .append(" 99.9%ile=").append(format.format(computed.pct999)).append(" 99.99%ile=").append(format.format(computed.pct9999)).append("]").append("\n");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long get(Collector collector, DoubleArrayList temp, long minSeqNo) {
            // Reports each retained sample with its sequence number, starting at the later of
            // minSeqNo and the oldest retained sample. Returns that first sequence number, or -1
            // when minSeqNo is beyond the newest sample.
            long count = count();

            // bail if seq is out of range
            if (minSeqNo > count) {
                return -1;
            }

            final int computeSize = computeSize();

            // ensureCapacity may replace the list's backing array, so elements() is fetched only
            // after it.
            temp.ensureCapacity(computeSize);
            final double[] tempElements = temp.elements();
            System.arraycopy(values, 0, tempElements, 0, computeSize);

            // Example with SIZE 4, count 10 and minSeqNo 3: first = max(3, 7) = 7, and sequence
            // numbers 7 to 10 read indices 2, 3, 0, 1, where those adds were written. With count 0
            // and minSeqNo 0 it returns 1 without calling the collector.
            long first = Math.max(minSeqNo, count - computeSize + 1);
            for (long i = first; i <= count; i++) {
                // Samples are truncated to int before reaching the collector.
                collector.add(i, (int) tempElements[(int) ((i - 1) % computeSize)]);
            }
            return first;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void reset() {
            // Only the count is zeroed. Old samples stay in the array but fall outside
            // computeSize, and computed keeps the last results until a compute that has samples.
            count.set(0);
        }

        //
        // END -- Series
        //
    };

    /**
     * Latency stats kept in a fixed size ring of samples.
     */
    public static final class LatencyManager implements Latencies {

        // the global flags
        public static boolean recordLegLatencies;
        /**
         * Kept true whenever recordLegLatencies is true, because setRecordLegWaypoints ORs in that
         * flag.
         */
        public static boolean recordLegWaypoints;

        private static final class RecordLegLatenciesPropertyChangeCallback implements Env.PropertyChangeCallback {

            @Override
            public final void onPropertyChange(String name, Object oldValue, Object newValue) {
                // The new value is cast to String and parsed with Boolean.valueOf, so only "true"
                // in any letter case turns the flag on; null or other text turns it off.
                setRecordLegLatencies(Boolean.valueOf((String) newValue));
            }

        }

        private static final class RecordLegWaypointsPropertyChangeCallback implements Env.PropertyChangeCallback {

            @Override
            public final void onPropertyChange(String name, Object oldValue, Object newValue) {
                setRecordLegWaypoints(Boolean.valueOf((String) newValue));
            }

        }

        static {
            // Set flag to record leg latencies
            setRecordLegLatencies(Env.getValue("nv.stats.latency.leg.global.enabled", false, new RecordLegLatenciesPropertyChangeCallback()));
            // Order matters: leg latencies are set first, and this call ORs them in. Example: leg
            // true and waypoint false leave both flags true.
            setRecordLegWaypoints(Env.getValue("nv.stats.latency.waypoint.global.enabled", false, new RecordLegWaypointsPropertyChangeCallback()));
        }

        private static final void setRecordLegLatencies(boolean val) {
            recordLegLatencies = val;
            // Re-applies the waypoint flag with its own current value so the OR picks up the new
            // leg setting. Once the waypoint flag is true, turning leg latencies off leaves it
            // true.
            setRecordLegWaypoints(recordLegWaypoints); // To have effect
        }

        private static final void setRecordLegWaypoints(boolean val) {
            recordLegWaypoints = val || recordLegLatencies;
        }

        // the name of the stat
        private final XString name;

        // the default size of the series
        private final int SIZE;

        // the series (we use doubles in order to reuse the colt library)
        private final double[] values;

        // the values while we are computing stats
        private final double[] valuesForCompute;
        /**
         * Wraps valuesForCompute without copying, as in IntSeries, so compute's setSize selects
         * the sorted prefix to analyse.
         */
        private final DoubleArrayList listForCompute;

        // the computed stats
        private final Computed computed;

        private final Tracer tracer;

        /**
         * Counts add calls since construction or reset; it drives slot choice, computeSize and
         * sequence numbers.
         */
        private final AtomicLong count;

        /**
         * Same layout as IntSeries' results but with long fields. Every field except sample starts
         * at -1 until a compute finds samples.
         */
        private final class Computed {
            public volatile int sample = 0;
            public volatile long min = -1;
            public volatile long max = -1;
            public volatile long mean = -1;
            public volatile long median = -1;
            public volatile long pct75 = -1;
            public volatile long pct90 = -1;
            public volatile long pct99 = -1;
            public volatile long pct999 = -1;
            public volatile long pct9999 = -1;
        }

        /**
         * Creates a latency manager stats with the specified name and using the sample size
         * set via the <code>nv.stats.series.latency.samplesize</code> Config property, falling
         * back to <code>nv.stats.latencymanager.samplesize</code> and then
         * <code>nv.stats.series.samplesize</code>.
         * 
         * @param name
         *            the name of the stats.
         */
        public LatencyManager(String name) {
            // All three Config keys are read on every construction, since Java evaluates each
            // inner default argument before the outer lookup runs.
            this(name, Config.getValue("nv.stats.series.latency.samplesize", Config.getValue("nv.stats.latencymanager.samplesize",
                    Config.getValue("nv.stats.series.samplesize", PROP_SERIES_SAMPLE_SIZE_DEFAULT))));
        }

        /**
         * Creates a latency manager stats with the specified name and sample size.
         * 
         * @param name
         * @param sampleSize
         *            the sample size to use.
         */
        public LatencyManager(String name, int sampleSize) {
            this.name = XString.create(name);

            this.computed = new Computed();

            // Must be positive: zero makes the modulo in add throw, and a negative value fails
            // array creation.
            this.SIZE = sampleSize;
            this.values = new double[SIZE];

            this.valuesForCompute = new double[SIZE];
            this.listForCompute = new DoubleArrayList(valuesForCompute);
            listForCompute.clear();

            this.tracer = Tracer.get("nv.stats.latencymanager");
            tracer.log(tracePrefix() + " Using sample size '" + SIZE + "'", Tracer.Level.VERBOSE);

            this.count = new AtomicLong(0);
        }

        private final String tracePrefix() {
            return "[LatencyManager '" + name + "']";
        }

        private final int computeSize() {
            long count = count();
            // Same rule as the int series: with SIZE 4, count 3 gives 3, count 8 gives 4, count 10
            // gives 4. After the ring has wrapped, all SIZE slots are used.
            return (int) Math.min(count, SIZE);
        }

        /**
         * Same steps as IntSeries.compute but truncates results to long. With no samples, earlier
         * results are kept.
         */
        @Override
        public final void compute() {
            // grab the count
            int computeSize = computeSize();

            // compute if there were actually any samples.
            if (computeSize > 0) {
                listForCompute.setSize(computeSize);

                // copy the series so we can sort.
                System.arraycopy(values, 0, valuesForCompute, 0, computeSize);
                Arrays.sort(valuesForCompute, 0, computeSize);

                computed.sample = computeSize;
                computed.mean = (long) Descriptive.mean(listForCompute);
                computed.median = (long) Descriptive.median(listForCompute);
                computed.min = (long) Descriptive.min(listForCompute);
                computed.max = (long) Descriptive.max(listForCompute);
                computed.pct75 = (long) Descriptive.quantile(listForCompute, 0.75);
                computed.pct90 = (long) Descriptive.quantile(listForCompute, 0.90);
                computed.pct99 = (long) Descriptive.quantile(listForCompute, 0.99);
                computed.pct999 = (long) Descriptive.quantile(listForCompute, 0.999);
                computed.pct9999 = (long) Descriptive.quantile(listForCompute, 0.9999);
            }
        }

        /**
         * Scales each statistic before truncating, so fractional parts survive until the cast.
         * Example: multiplier 0.001 on a median of 2500.0 gives 2.5, stored as 2. The samples
         * themselves are not changed.
         */
        public final void compute(double multiplier) {

            // grab the count
            int computeSize = computeSize();

            // compute if there were actually any samples.
            if (computeSize > 0) {
                listForCompute.setSize(computeSize);

                // copy the series so we can sort.
                System.arraycopy(values, 0, valuesForCompute, 0, computeSize);
                Arrays.sort(valuesForCompute, 0, computeSize);

                computed.sample = computeSize;
                computed.mean = (long) (Descriptive.mean(listForCompute) * multiplier);
                computed.median = (long) (Descriptive.median(listForCompute) * multiplier);
                computed.min = (long) (Descriptive.min(listForCompute) * multiplier);
                computed.max = (long) (Descriptive.max(listForCompute) * multiplier);
                computed.pct75 = (long) (Descriptive.quantile(listForCompute, 0.75) * multiplier);
                computed.pct90 = (long) (Descriptive.quantile(listForCompute, 0.90) * multiplier);
                computed.pct99 = (long) (Descriptive.quantile(listForCompute, 0.99) * multiplier);
                computed.pct999 = (long) (Descriptive.quantile(listForCompute, 0.999) * multiplier);
                computed.pct9999 = (long) (Descriptive.quantile(listForCompute, 0.9999) * multiplier);
            }

        }

        /**
         * @return count of elements in this stats.
         */
        public final long count() {
            return count.get();
        }

        /**
         * Outputs the stats to the specified stream builder
         * 
         * @param sb
         */
        public final void get(StringBuilder sb, boolean csv) {
            if (csv) {
                sb.append(name.getValue()).append(",").append(computed.sample).append(",").append(computed.min).append(",").append(computed.max).append(",").append(computed.mean).append(",").append(computed.median).append(",").append(computed.pct75).append(",")
                        .append(computed.pct90).append(",").append(computed.pct99).append(",").append(computed.pct999).append(",").append(computed.pct9999).append("\n");
            } else {
                sb.append("...[").append(name).append("] [sample=").append(computed.sample).append(", min=").append(computed.min).append(" max=").append(computed.max).append(" mean=").append(computed.mean).append(" median=").append(computed.median).append(" 75%ile=")
                        .append(computed.pct75).append(" 90%ile=").append(computed.pct90).append(" 99%ile=").append(computed.pct99).append(" 99.9%ile=").append(computed.pct999).append(" 99.99%ile=").append(computed.pct9999).append("]").append("\n");
            }
        }

        /**
         * Outputs the stats to the specified stream builder.
         * 
         * @param sb
         */
        public final void get(StringBuilder sb) {
            get(sb, false);
        }

        //
        // START -- Series
        //

        /**
         * {@inheritDoc}
         */
        @Override
        public final String getName() {
            return name.getValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final XString getNameAsRaw() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Series.Type getType() {
            return Series.Type.Int;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int size() {
            return SIZE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long add(double val) {
            // Returns the counter from before the increment, a zero-based index: the first add
            // returns 0, while sequenceNumber then reads 1.
            final long counter = count.getAndIncrement();
            final int slot = (int) (counter % SIZE);

            values[slot] = val;
            return counter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long sequenceNumber() {
            return count.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long sample() {
            return computed.sample;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double min() {
            return computed.min;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double max() {
            return computed.max;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double mean() {
            return computed.mean;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double median() {
            return computed.median;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct75() {
            return computed.pct75;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct90() {
            return computed.pct90;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct99() {
            return computed.pct99;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct999() {
            return computed.pct999;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final double pct9999() {
            return computed.pct9999;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void get(StringBuilder sb, NumberFormat format) {
            if (format == null) {
                get(sb, false);
            } else {
                sb.append("...[").append(name).append("] [sample=").append(format.format(computed.sample)).append(", min=").append(format.format(computed.min)).append(" max=").append(format.format(computed.max)).append(" mean=").append(format.format(computed.mean))
                        .append(" median=").append(format.format(computed.median)).append(" 75%ile=").append(format.format(computed.pct75)).append(" 90%ile=").append(format.format(computed.pct90)).append(" 99%ile=").append(format.format(computed.pct99))
                        .append(" 99.9%ile=").append(format.format(computed.pct999)).append(" 99.99%ile=").append(format.format(computed.pct9999)).append("]").append("\n");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long get(Series.Collector collector, DoubleArrayList temp, long minSeqNo) {
            // Same window rule as IntSeries.get, but samples reach the collector as doubles,
            // without an int cast.
            long count = count();

            // bail if seq is out of range
            if (minSeqNo > count) {
                return -1;
            }

            final int computeSize = computeSize();

            temp.ensureCapacity(computeSize);
            final double[] tempElements = temp.elements();
            System.arraycopy(values, 0, tempElements, 0, computeSize);

            long first = Math.max(minSeqNo, count - computeSize + 1);
            for (long i = first; i <= count; i++) {
                // Sequence number i was written by add at slot (i - 1) % SIZE, which this index
                // matches both before and after the ring wraps.
                collector.add(i, tempElements[(int) ((i - 1) % computeSize)]);
            }
            return first;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void reset() {
            // Zeroes the count only; stored samples and the last computed results stay until
            // overwritten.
            count.set(0);
        }

        //
        // END -- Series
        //
    };

    static class RecordsManager implements Records {

        /**
         * Creates an Records stats with the specified name.
         */
        public RecordsManager(String name) {
        }

        @Override
        public final void add(Object object) {
            // noop
        }
    };

    /**
     * Shared by every named Stats instance of any subclass. Two instances named "orders" with no
     * other named instance between them become "orders-1" and "orders-2".
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    private final String type;
    private final String name;
    private final String logger;
    /**
     * Used as a concurrent set with each listener as both key and value. fireAlerts can iterate it
     * while listeners are added or removed.
     */
    private final ConcurrentHashMap<IAlertListener, IAlertListener> listeners = new ConcurrentHashMap<IAlertListener, IAlertListener>();
    /**
     * Filled by the Metric constructor. It is iterated on each logger cycle to fire alerts.
     */
    private final ConcurrentHashMap<String, Metric<?>> metrics = new ConcurrentHashMap<String, Metric<?>>();
    private final StatsLogger statsLogger;
    private final int initialInterval;
    private int interval;

    protected Stats(String type, String name, String logger, int statsInterval) {
        this.type = type;
        // A null name leaves the instance unnamed. It then consumes no suffix number and is never
        // registered or removed from StatsRegistry.
        this.name = (name != null) ? name + "-" + instanceCount.incrementAndGet() : null;
        this.logger = logger;
        this.initialInterval = statsInterval;

        // Create the logger
        this.statsLogger = new StatsLogger(StatsRegistry.getFullyQualifiedName(this), logger, new StatsLoggerCallback());

        // Register if named
        if (this.name != null) {
            // Registration follows logger creation because a duplicate is reported through the
            // logger's tracer. The instance still finishes construction but is not the registered
            // one.
            try {
                StatsRegistry.getInstance().put(this);
            } catch (EStatsAlreadyPresentException e) {
                statsLogger.tracer().log("Statistics object '" + StatsRegistry.getFullyQualifiedName(this) + "' is already present in the statistics registry.", Tracer.Level.WARNING);
            }
        }
    }

    protected Stats(String type, String name, String logger, String startProp) {
        // A null startProp, or a missing property, gives an interval of 0, which
        // startPeriodicOutputIfConfigured treats as "do not start".
        this(type, name, logger, (startProp != null) ? Config.getValue(startProp, 0) : 0);
    }

    /**
     * The constructor never starts output; a subclass calls this once it is ready. Any interval of
     * zero or less is ignored.
     */
    protected final void startPeriodicOutputIfConfigured() {
        if (initialInterval > 0) {
            startPeriodicOutput(initialInterval);
        }
    }

    /**
     * Initialize the stats.
     */
    protected abstract void init();

    /**
     * @param listener
     *            the listener to add
     */
    protected final void addAlertListener(IAlertListener listener) {
        // Adding the same listener twice keeps one entry, so it is notified once per alert.
        listeners.put(listener, listener);
    }

    /**
     * @param listener
     *            the listener to remove
     */
    protected final void removeAlertListener(IAlertListener listener) {
        listeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getLogger() {
        return logger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startPeriodicOutput(int interval) {
        this.statsLogger.startPeriodicOutput(interval);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stopPeriodicOutput() {
        this.statsLogger.stopPeriodicOutput();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() {
        // Output is stopped before the registry entry is removed. Unnamed instances only stop
        // output, since they were never registered.
        stopPeriodicOutput();
        if (name != null) {
            StatsRegistry.getInstance().remove(this);
        }
    }

}
