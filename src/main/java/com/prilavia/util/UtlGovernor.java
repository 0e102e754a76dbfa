package com.prilavia.util;

import com.prilavia.config.Config;

/**
 * The Governor is a class for testing to make sure that the code can run
 * for a machine at the required tick rate. It also provides an elegant flow control that is not
 * sensitive to burst overs.
 * <p>
 * What this means in practice is that the solver will internally keep track of time
 * and conditionally block (spin) when asked to continue. This allows throughtput to be
 * calculated and checked against the desired speed (rate). Unlike a simpler overall
 * rate division calc (ie. total/time) - this tracker will be able to detect intervals
 * where the rate cannot be achieved and assuming queue depth is finite will request the
 * producing thread to stall until catch up occurs.
 * <p>
 * A sample usage of this governor is below:
 * <pre>
 *    UtlGovernor governor = new UtlGovernor(10000);
 *    while ( <some condition> ) {
 *    	governor.blockToNext();
 *    	// bleed off message
 *      model.x = model.y * model.z;
 *      solver.solve(model);
 *    }
 * </pre>
 * In the example above the governor will eagerly spin in a loop to keep the invocation rate at 10,000 tick per second.
 *
 */
public final class UtlGovernor
{
	public static enum WaitStrategy {
		BusySpin,
		Yield,
		Sleep
	}

	/**
	 * For example, 10000 per second gives 100000 ns per token. A rate of 0 or less gives 1 ns,
	 * which is effectively unthrottled.
	 */
	private final long nanosPerToken;
	private final long start;
	private long tokensAccumulated;
	private long tokensPickedUp;
	/**
	 * The default comes from nv.conservecpu when the instance is built; Sleep if true, otherwise
	 * BusySpin.
	 */
	private WaitStrategy waitStrategy = Config.getValue("nv.conservecpu",false) ? WaitStrategy.Sleep : WaitStrategy.BusySpin;

	/**
	 * Constructors for the governor.
	 * 
	 * @param ratePerSec The tick rate allocated to this Governor.
	 */
	public UtlGovernor(int ratePerSec)
	{
		this.nanosPerToken = ratePerSec > 0 ? 1000000000L / ratePerSec : 1L;
		this.start = UtlTime.now();
	}

	public final WaitStrategy getWaitStrategy() {
		return waitStrategy;
	}

	public final void setWaitStrategy(WaitStrategy waitStrategy)
	{
		this.waitStrategy = waitStrategy;
	}

	/**
	 * Call this method to block entry to the next tick interval.
	 * If more than one interval has elapsed between last invocation
	 * of the solver then it will simply skip intervals and make up
	 * for past time.
	 */
	public final void blockToNext()
	{
		// The accumulated count is refreshed only while waiting, so calls within already-earned
		// tokens never read the clock. Tokens count from construction, so after an idle gap calls
		// pass without waiting until caught up. There is no synchronization, so each instance
		// belongs to one thread.
		if ( ++tokensPickedUp > tokensAccumulated ) {
			do {
				switch ( waitStrategy ) {
					case BusySpin: {
						// do nothing
						break;
					}
					case Yield: {
						Thread.yield();
						break;
					}
					case Sleep: {
						// This is the time until token tokensAccumulated + 1 becomes due.
						long timeUntilNextToken = start + tokensAccumulated * nanosPerToken + nanosPerToken - UtlTime.now();

						if ( timeUntilNextToken > 0 ) {
							// split into the millis and sub-millisecond nanos expected by Thread.sleep
							long sleepMillis = timeUntilNextToken / 1000000;
							int sleepNanos = (int)(timeUntilNextToken % 1000000);

							try {
								Thread.sleep(sleepMillis, sleepNanos);
							} catch ( InterruptedException ie ) {
								// The interrupt flag is restored and waiting continues;
								// interruption does not end the wait.
								Thread.currentThread().interrupt();
							}
						}
						break;
					}
				}
				long current = UtlTime.now();
				tokensAccumulated = (current - start) / nanosPerToken;
			} while ( tokensPickedUp > tokensAccumulated );
		}
	}

	public static final void run(int iterations, int ratePerSec, Runnable o) {
		UtlGovernor governor = new UtlGovernor(ratePerSec);
		// Zero or negative iterations loop forever; otherwise o runs exactly iterations times.
		for ( int i=0; iterations <=0 || i++ < iterations; ) {
			governor.blockToNext();
			o.run();
		}
	}
}
