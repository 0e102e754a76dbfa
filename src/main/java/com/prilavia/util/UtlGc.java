package com.prilavia.util;

/**
 * Utility class for forcing Garbage Collection.
 * <p>
 * <b>Example:</b>
 * <pre>
 *    int gcTries = UtlGc.runGc();
 *    if ( gcTries > 0 )
 *      System.out.println("We needed to call gc() " + gcTries + " times to make sure that everything got collected");
 * </pre>
 *
 */
public final class UtlGc
{
    /**
     * Forces garbage collection repeatedly until free memory stops growing.
     * 
     * @return Number of iterations the collector was invoked.
     */
    public static int runGc()
    {
        int gcCount = 0;
        // At least one collection always runs, so the result is never below 1.
        long afterGcMemory = Runtime.getRuntime().freeMemory();
        long beforeGcMemory;
        do {
            beforeGcMemory = afterGcMemory;
            Runtime.getRuntime().gc();
            afterGcMemory = Runtime.getRuntime().freeMemory();
            gcCount++;
        } while ( afterGcMemory > beforeGcMemory );
        return gcCount;
    }
}
