/*
 * Holds shared constants: property names with their default values, and the byte widths of Java
 * primitive types. Most settings pair a *_PROPNAME key with a *_DEFAULT of matching type.
 */
package com.prilavia.util;

//Utility constants
public class UtlConstants
{
    /**
     * Time settings: whether to use native time, the format pattern and the time zone name.
     */
    public static final String TIME_USENATIVE_PROPNAME = "nv.time.usenative";
    public static final boolean TIME_USENATIVE_DEFAULT= false;
    public static final String TIME_FORMAT_PROPNAME = "nv.time.format";
    /**
     * The format is a date-time pattern string, and the time zone setting defaults to "GMT".
     */
    public static final String TIME_FORMAT_DEFAULT = "yyyyMMdd-HH:mm:ss.SSS";
    public static final String TIME_TIMEZONEFORMAT_PROPNAME = "nv.time.timezoneformat";
    public static final String TIME_TIMEZONEFORMAT_DEFAULT = "GMT";

    /**
     * Unlike the time setting, native file handling defaults to on.
     */
    public static final String FILE_USENATIVE_PROPNAME = "nv.file.usenative";
    public static final boolean FILE_USENATIVE_DEFAULT= true;

    /**
     * Pool settings begin here; pooling itself is on by default.
     */
    public static final String POOL_SHOULD_POOL_PROPNAME = "nv.tuning.memory.pool.shouldpool";
    public static final boolean POOL_SHOULD_POOL_DEFAULT = true;

    public static final String POOL_LOCKINGSTRATEGY_PROPNAME = "nv.tuning.performance.pool.lockingstrategy";
    /**
     * The locking strategy is given by name as a string, not as an enum.
     */
    public static final String POOL_LOCKINGSTRATEGY_DEFAULT = "Mutex";


    public static final String POOL_LEAKTRACKING_ENABLED_PROPNAME = "nv.tuning.memory.pool.leaktracking.enabled";
    /**
     * Leak tracking is off by default. Its type list defaults to null, meaning no default value
     * exists.
     */
    public static final boolean POOL_LEAKTRACKING_ENABLED_DEFAULT = false;

    public static final String POOL_LEAKTRACKING_ENABLED_TYPES_PROPNAME = "nv.tuning.memory.pool.leaktracking.types";
    public static final String POOL_LEAKTRACKING_ENABLED_TYPES_DEFAULT = null;

    public static final String POOL_LEAKTRACKING_HISTORYSIZE_PROPNAME = "nv.tuning.memory.pool.leaktracking.historySize";
    public static final int POOL_LEAKTRACKING_HISTORYSIZE_DEFAULT = 100;

    public static final String POOL_LEAKTRACKING_TRIGGER_THRESHOLD_PROPNAME = "nv.tuning.memory.pool.leaktracking.triggerThreshold";
    /**
     * Defaults for leak tracking: a history of 100 and a trigger threshold of 100000.
     */
    public static final int POOL_LEAKTRACKING_TRIGGER_THRESHOLD_DEFAULT = 100000;

    public static final String POOL_DETACHEDWASH_PROPNAME = "nv.pool.detachedwash";
    public static final boolean POOL_DETACHEDWASH_DEFAULT = false;

    /**
     * Unlike its neighbours, this affinity mask key has no default constant.
     */
    public static final String POOL_DETACHEDWASH_CPUAFFINITIYMASK_PROPNAME = "nv.pool.detachedwash.cpuaffinitymask";

    public static final String POOL_DETACHEDWASH_QUEUEDEPTH_PROPNAME = "nv.pool.detachedwash.queueDepth";
    /**
     * The detached wash queue depth defaults to 1024 and its wait strategy to the name "Blocking".
     */
    public static final int POOL_DETACHEDWASH_QUEUEDEPTH_DEFAULT = 1024;

    public static final String POOL_DETACHEDWASH_WAITSTRATEGY_PROPNAME = "nv.pool.detachedwash.waitstrategy";
    public static final String POOL_DETACHEDWASH_WAITSTRATEGY_DEFAULT = "Blocking";

    // Sourcing and overriding of pool parameters from the environment
    public static final String POOL_SOURCE_PARAMS_FROM_ENV_PROPNAME = "nv.tuning.memory.pool.sourceparamsfromenv";
    /**
     * Sourcing pool parameters from the environment is on by default, while overriding them from
     * the environment is off.
     */
    public static final boolean POOL_SOURCE_PARAMS_FROM_ENV_DEFAULT = true;
    public static final String POOL_OVERRIDE_PARAMS_FROM_ENV_PROPNAME = "nv.tuning.memory.pool.overrideparamsfromenv";
    public static final boolean POOL_OVERRIDE_PARAMS_FROM_ENV_DEFAULT = false;

    public static final String REFTRACKING_ENABLED_PROPNAME = "nv.reftracking.enabled";
    /**
     * Reference tracking defaults to off, with a null type list and a history size of 5.
     */
    public static final boolean REFTRACKING_ENABLED_DEFAULT = false;

    public static final String REFTRACKING_TYPES_PROPNAME = "nv.reftracking.types";
    public static final String REFTRACKING_TYPES_DEFAULT = null;

    public static final String REFTRACKING_HISTORYSIZE_PROPNAME = "nv.reftracking.historysize";
    public static final int REFTRACKING_HISTORYSIZE_DEFAULT = 5;


    public static final String THREAD_ENABLECPUAFFINITYMASKS_PROPNAME="nv.tuning.cpu.enableaffinitymasks";
    /**
     * CPU affinity masks are off by default, and the default mask is the string "0", not an int.
     */
    public static final boolean THREAD_ENABLECPUAFFINITYMASKS_DEFAULT = false;

    public static final String THREAD_DEFAULTCPUAFFINITYMASK_PROPNAME = "nv.tuning.cpu.defaultaffinitymask";
    public static final String THREAD_DEFAULTCPUAFFINITYMASK_DEFAULT = "0";

    /**
     * This is a property key even though its name lacks the _PROPNAME suffix; its default is on.
     */
    public static final String THREAD_WAIT_STATS_ENABLE = "nv.threadwaitstatsenabled";
    public static final boolean THREAD_WAIT_STATS_ENABLE_DEFAULT = true;

    // Data Type Lengths
    public static final int BYTE_SIZE_IN_BYTES = 1;
    /**
     * Matches Java's 16-bit char; the int, float, long and double widths below also match the
     * language's fixed primitive sizes.
     */
    public static final int CHAR_SIZE_IN_BYTES = 2;
    public static final int SHORT_SIZE_IN_BYTES = 2;
    public static final int INT_SIZE_IN_BYTES = 4;
    public static final int FLOAT_SIZE_IN_BYTES = 4;
    public static final int LONG_SIZE_IN_BYTES = 8;
    public static final int DOUBLE_SIZE_IN_BYTES = 8;
}
