/*
 * Contract for named statistics objects that can write their output into a StringBuilder and start
 * or stop periodic output. It also declares the nested contracts for gauges, series, counters and
 * record sinks.
 */
package com.prilavia.stats;

import cern.colt.list.DoubleArrayList;

import com.prilavia.lang.XString;

import java.text.NumberFormat;

public interface IStats {

    String getType();

    String getName();

    String getLogger();

    void startPeriodicOutput(int period);

    void get(StringBuilder builder);

    void stopPeriodicOutput();

    void close();

    /**
     * This interface defines a gauge for use with Stats objects.
     */
    interface Gauge {
        /**
         * Nine value kinds; AbstractGauge.get has a case for each one, and each pairs with one
         * typed getter below.
         */
        enum Type {
            Boolean, Byte, Char, Short, Int, Long, Float, Double, String
        };

        Type getType();

        String getName();

        XString getNameAsRaw();

        boolean getBooleanValue();

        byte getByteValue();

        char getCharValue();

        short getShortValue();

        int getIntValue();

        long getLongValue();

        float getFloatValue();

        double getDoubleValue();

        XString getStringValue();

        void get(StringBuilder builder, NumberFormat format);
    }

    interface Series {
        /**
         * Property key for the series sample size; 10240 is the default declared beside it.
         */
        String PROP_SERIES_SAMPLE_SIZE = "nv.stats.series.samplesize";
        int PROP_SERIES_SAMPLE_SIZE_DEFAULT = 10240;

        /**
         * Numeric kinds only: unlike Gauge.Type, there is no Boolean, Char or String series.
         */
        enum Type {
            Byte, Short, Int, Long, Float, Double
        };

        String getName();

        XString getNameAsRaw();

        Type getType();

        int size();

        long add(double value);

        long sequenceNumber();

        long sample();

        double min();

        double max();

        double mean();

        double median();

        double pct75();

        double pct90();

        double pct99();

        double pct999();

        double pct9999();

        void compute();

        void get(StringBuilder builder, NumberFormat format);

        /**
         * Callback that receives one sample number and its value per call.
         */
        interface Collector {
            void add(long sampleNumber, double value);
        }

        long get(Collector collector, DoubleArrayList buffer, long afterSequenceNumber);

        void reset();
    }

    interface Record {
    }

    interface Records {
        void add(Object record);
    }

    interface Counter {
        String getName();

        XString getNameAsRaw();

        void increment();

        void increment(int count);

        long getCount();

        void compute();

        void get(StringBuilder builder, NumberFormat numberFormat);

        void reset();
    }

    /**
     * Inherits every Series method and adds only property keys. The manager sample-size key has no
     * default declared here, while both enablement flags default to false.
     */
    interface Latencies extends Series {

        String PROP_LATENCY_MANAGER_SAMPLE_SIZE = "nv.stats.series.latency.samplesize";

        String PROP_LATENCY_WAYPOINT_STATS = "nv.stats.latency.waypoint.global.enabled";
        boolean PROP_LATENCY_WAYPOINT_STATS_DEFAULT = false;

        String PROP_LATENCY_LEG_STATS = "nv.stats.latency.leg.global.enabled";
        boolean PROP_LATENCY_LEG_STATS_DEFAULT = false;
    }

}
