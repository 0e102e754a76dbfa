package com.prilavia.util;

import com.prilavia.config.Config;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import vanilla.java.affinity.AffinityLock;
import vanilla.java.affinity.AffinitySupport;
import vanilla.java.affinity.CpuLayout;
import vanilla.java.affinity.impl.NoCpuLayout;

/**
 * Static helpers for CPU affinity, per-thread wait statistics and thread dumps. All affinity work
 * does nothing unless a CPU layout was detected at class load and affinity masks are enabled in
 * config.
 */
public final class UtlThread {

	/**
	 * One record per registered thread. Fields are volatile so that dump and monitoring threads
	 * see values written by the owning thread.
	 */
	public static final class ThreadStats {
		/**
		 * Captured once per record, so a later config change does not affect records that already
		 * exist.
		 */
		private final boolean waitTimeRecordingEnabled = UtlThread.threadWaitStatsEnabled();
		private volatile Thread thread;
		private volatile long waitTime;
		private volatile long waitCount;
		/**
		 * -1 marks "not currently waiting"; getWaitTime relies on this sentinel.
		 */
		private volatile long waitStart = -1L;
		private volatile long mask;
		private volatile String affinityString;

		private ThreadStats() {
		}

		/**
		 * Use this to indicate that a thread will be waiting. This can be very useful
		 * to determine how much time a thread spends waiting vs doing useful work
		 * (based on the deltas between {@link #getWaitTime()} at some time interval)
		 * 
		 */
		public final void preWait() {
			if (!waitTimeRecordingEnabled) {
				return;
			}
			++waitCount;
			waitStart = System.nanoTime();
		}

		/**
		 * Use this to indicate that a thread is no longer waiting.
		 */
		public final void postWait() {
			if (!waitTimeRecordingEnabled) {
				return;
			}
			// Assumes preWait was called first. Otherwise waitStart is -1 and the elapsed time is
			// measured from that sentinel.
			waitTime += System.nanoTime() - waitStart;
			waitStart = -1L;
		}

		/**
		 * Returns the thread that these stats represents.
		 * 
		 * @return the thread that these stats represents.
		 */
		public final Thread getThread() {
			return thread;
		}

		/**
		 * Returns the configured affinity string for the thread
		 * 
		 * @return the configured affinity string for the thread
		 */
		public final String getAffinityString() {
			return this.affinityString;
		}

		/**
		 * Returns the configured affinity mask fot the thread.
		 * 
		 * @return the configured affinity mask fot the thread.
		 */
		public final long getAffinityMask() {
			return this.mask;
		}

		/**
		 * Returns the total "tracked" wait time for a thread.
		 * <p/>
		 * This is only the time as demarcated by calls to {@link #preWait()} followed
		 * by {@link #postWait()}. It is incumbent on the thread that is being tracked
		 * to indicate these method calls as waits happen.
		 * <p/>
		 * 
		 * @return the total wait time (if tracked) while the thread was waiting.
		 */
		public long getWaitTime() {
			long wait = waitTime;
			long current = waitStart;
			// Includes a wait still in progress. For example, 5,000,000 ns already recorded plus
			// 2,000,000 ns since preWait reports 7,000,000 ns.
			return current == -1L ? wait : (System.nanoTime() - current) + wait;
		}

		/**
		 * Returns the number of times that {@link #preWait()} was called while wait
		 * time recording was enabled.
		 * 
		 * @return the number of recorded {@link #preWait()} calls.
		 */
		public long getWaitCount() {
			return waitCount;
		}
	};

	private static final Logger affinityLogger = Logger.getLogger(AffinityLock.class.getName());
	private static CpuLayout cpuLayout;
	private static final WeakHashMap<Thread, ThreadStats> threadStats = new WeakHashMap<Thread, ThreadStats>();
	private static final ThreadMXBean threadBean;
	private static final Method threadsAccessor;
	static {
		CpuLayout layout = null;
		// The affinity library logs while probing. Its level is lowered to WARNING for the probe
		// and restored in finally, even when the probe throws.
		final Level level = affinityLogger.getLevel();
		try {
			affinityLogger.setLevel(Level.WARNING);
			layout = AffinityLock.cpuLayout();
		} catch (Throwable thrown) {
			// Any failure, including a missing native library, falls back to a layout that carries
			// only the processor count.
			layout = new NoCpuLayout(Runtime.getRuntime().availableProcessors());
		} finally {
			affinityLogger.setLevel(level);
		}
		// A NoCpuLayout means no real topology is known. Nulling it makes every affinity call a
		// no-op.
		if (layout instanceof NoCpuLayout) {
			layout = null;
		}
		cpuLayout = layout;
		try {
			if (cpuLayout == null && cpuAffinityMasksEnabled()) {
				System.err
						.println("WARNING: UNABLE TO DETERMINE CPU LAYOUT. CPU AFFINITIZATION WILL NOT BE PERFORMED.");
			}
			// Parses the configured default mask at startup only so that a bad setting is reported
			// early. Errors are printed rather than thrown so that class initialisation still
			// succeeds.
			parseAffinityMask(getDefaultCPUAffinityMask());
		} catch (Exception e) {
			System.err.println("Error parsing affinity mask settings: " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		threadBean = ManagementFactory.getThreadMXBean();
		Method accessor = null;
		try {
			// Probes the thread bean for a non-public getThreads returning Thread[]. The method is
			// called once here, and hashCode throws if it returned null. Any failure leaves the
			// accessor null, and getAllThreads then falls back.
			accessor = threadBean.getClass().getDeclaredMethod("getThreads");
			if (!accessor.getReturnType().equals(Thread[].class)) {
				throw new Exception("Unexpected return type on native ThreadMX bean accessor '" + accessor + "'");
			}
			accessor.setAccessible(true);
			Thread[] threads = (Thread[]) accessor.invoke(threadBean);
			threads.hashCode();
		} catch (Throwable thrown) {
			accessor = null;
		} finally {
			threadsAccessor = accessor;
		}
	}

	/**
	 * Returns the thread stats record associated with this thread. This will have
	 * the side effect of creating the {@link ThreadStats} record if it did not
	 * already exist.
	 * <p/>
	 * Note: it is important to ensure that you remove these records when the thread
	 * is no longer active using {@link #deregister(Thread)}; otherwise memory leaks
	 * may result.
	 * 
	 * @return the thread stats record associated to this thread
	 */
	public static final ThreadStats registerOrGetThreadStats(Thread thread) {
		// All map access that changes the map goes through this lock, because WeakHashMap is not
		// thread safe.
		synchronized (threadStats) {
			ThreadStats record = threadStats.get(thread);
			if (record == null) {
				record = new ThreadStats();
				record.thread = thread;
				threadStats.put(thread, record);
			}
			record.thread = thread;
			return record;
		}
	}

	/**
	 * Use this method to remove a what was called by
	 * {@link #registerOrGetThreadStats(Thread)} in order to remove the thread stats
	 * record associated to this thread. Failure to do so will result in a memory
	 * leak that causes stats to be held forever.
	 * 
	 * @param thread
	 */
	public static void deregister(Thread thread) {
		synchronized (threadStats) {
			threadStats.remove(thread);
		}
	}

	/**
	 * Returns true if CPU affinity requests are enabled.
	 * 
	 * @return true if CPU affinity requests are enabled.
	 */
	public static final boolean cpuAffinityMasksEnabled() {
		return Config.getValue("nv.tuning.cpu.enableaffinitymasks", Config.getValue("nv.enablecpuaffinitymasks", false));
	}

	/**
	 * Returns true if thread wait stats recording is enabled (this is enabled by
	 * default).
	 * 
	 * @return true if thread wait stats recording is enabled.
	 */
	public static final boolean threadWaitStatsEnabled() {
		return Config.getValue("nv.threadwaitstatsenabled", true);
	}

	/**
	 * Sets the CPU affinity mask for the calling thread.
	 * 
	 * @param affinityMask
	 *            The affinity mask to set
	 */
	public static final void setCPUAffinityMask(long affinityMask) {
		// Both the long and the String overloads return silently when no layout was detected or
		// affinity is disabled.
		if (cpuLayout == null || !cpuAffinityMasksEnabled()) {
			return;
		}
		try {
			if (cpuLayout != null) {
				AffinitySupport.setAffinity(affinityMask);
				final Thread thread = Thread.currentThread();
				// The physical form, for example "[1(s0c1t0)]", is stored and appended to the
				// thread name. Each call appends a further " (aff=...)" suffix to whatever the
				// name currently is.
				String affinityString = decodeAffinityMask(affinityMask, true);
				thread.setName(Thread.currentThread().getName() + " (aff=" + affinityString + ")");

				ThreadStats stats = registerOrGetThreadStats(thread);
				stats.mask = affinityMask;
				stats.affinityString = affinityString;
			}
		} catch (Throwable thrown) {
			// Failures to affinitize are printed and swallowed, so the calling thread keeps
			// running unpinned.
			thrown.printStackTrace();
			if (thrown.getCause() != null) {
				thrown.getCause().printStackTrace();
			}
		}
	}

	/**
	 * Sets the CPU affinity mask for the calling thread.
	 * <p/>
	 * The format of the affinity mask can be specified as follows:
	 * <ul>
	 * <li>A decimal long value whose set bits are the allowed core numbers
	 * <ul><code> e.g 16   - thread will run on core 4 </code></ul>
	 * <li>A comma-separated list of core numbers enclosed with "[]"s
	 * <ul><code> e.g [3,5,7] - thread will run on cores 3, 5,and 7 </code></ul>
	 * </ul>
	 * 
	 * @param affinityMask
	 */
	public static void setCPUAffinityMask(String affinityMask) {
		if (cpuLayout == null || !cpuAffinityMasksEnabled()) {
			return;
		}
		setCPUAffinityMask(parseAffinityMask(affinityMask));
	}

	/**
	 * Returns the default CPU affinity mask that will be used when {@link UtlThread#setDefaultCPUAffinityMask()} is
	 * called.
	 * 
	 * @return the default CPU affinity mask that will be used when {@link UtlThread#setDefaultCPUAffinityMask()} is
	 *         called.
	 * 
	 */
	public static String getDefaultCPUAffinityMask() {
		return Config.getValue("nv.tuning.cpu.defaultaffinitymask",
				Config.getValue("nv.defaultcpuaffinitymask", "0"));
	}

	/**
	 * Sets the thread's CPU affinity to the default mask as configured by the nv.tuning.cpu.defaultaffinitymask
	 * (or nv.defaultcpuaffinitymask) property.
	 * <p/>
	 * The default can be specified as described in {@link UtlThread#setCPUAffinityMask(String)}
	 * 
	 * @see UtlThread#setCPUAffinityMask(String)
	 */
	public static void setDefaultCPUAffinityMask() {
		setCPUAffinityMask(getDefaultCPUAffinityMask());
	}

	/**
	 * Parses the specified affinity mask string into affinity mask. The mask
	 * requested is returned. To use it call {@link #setCPUAffinityMask(long)}.
	 * 
	 * @param affinityMask
	 * @return the affinity mask.
	 */
	public static long parseAffinityMask(String affinityMask) {
		// Bracket form sets one bit per listed core. For example, "[1,3]" gives binary 1010, which
		// is 10. "[]" splits to a single empty entry, and Short.parseShort then throws
		// NumberFormatException.
		if (affinityMask.startsWith("[")) {
			if (!affinityMask.endsWith("]")) {
				throw new IllegalArgumentException("Invalid affinity mask: '" + affinityMask
						+ "' expected 'mask | [x,y,...,z]'");
			}
			long mask = 0;
			String[] cores = affinityMask.substring(1, affinityMask.length() - 1).split(",");
			for (String core : cores) {
				// Strips a "(s..c..t..)" suffix so that output of decodeAffinityMask(mask, true)
				// can be parsed back. A "(" at position 0 is not stripped, and that entry fails to
				// parse.
				if (core.indexOf("(") > 0) {
					core = core.substring(0, core.indexOf("("));
				}
				short coreNum = Short.parseShort(core.trim());
				if (coreNum >= 64) {
					throw new IllegalArgumentException("Support for cpu affinity beyond core 64 not supported");
				}
				mask |= (1L << coreNum);
			}
			return mask;
		}
		try {
			// Decimal form is taken as the bit mask itself. For example, "16" selects core 4, and
			// the default "0" selects no cores.
			return Long.parseLong(affinityMask);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid affinity mask: '" + affinityMask
					+ "' expected 'mask | [x,y,...,z]'");
		}
	}

	/**
	 * Decodes the specified affinity mask to a list of cores.
	 * 
	 * @param mask
	 *            The mask to decode.
	 * @return The list of CPU cores (as integer indexes) of allowable cores for the
	 *         affinitization of a thread.
	 */
	public final static String decodeAffinityMask(long mask) {
		return decodeAffinityMask(mask, false);
	}

	/**
	 * Decodes the specified affinity mask to a list of cores.
	 * 
	 * @param mask
	 *            The mask to decode.
	 * @param physicalFormat
	 *            if true the a physical format will be returned.
	 * @return The list of CPU cores (as integer indexes) of allowable cores for the
	 *         affinitization of a thread.
	 */
	public final static String decodeAffinityMask(long mask, boolean physicalFormat) {
		// An empty mask yields "[]" rather than an empty string.
		if (mask == 0) {
			return "[]";
		}
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		boolean first = true;
		// Bit i maps to core i. For example, mask 10 decodes to "[1,3]". Socket, core and thread
		// ids are added only in physical format and only when a layout is known.
		for (int i = 0; i < 64; i++) {
			if (((1L << i) & mask) != 0) {
				if (!first) {
					buf.append(",");
				} else {
					first = false;
				}
				buf.append(i);
				if (physicalFormat && cpuLayout != null) {
					buf.append("(");
					buf.append("s").append(cpuLayout.socketId(i));
					buf.append("c").append(cpuLayout.coreId(i));
					buf.append("t").append(cpuLayout.threadId(i));
					buf.append(")");
				}
			}
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Dumps a view of the CPU socket/core/thread layout for the system.
	 * 
	 * @param to
	 */
	public final static void dumpProcessorLayout(Appendable to) {
		if (cpuLayout != null) {
			try {
				to.append(cpuLayout.toString());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			try {
				to.append("Processor Layout Unavailable");
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Fills this builder with information on the current affinitization state
	 * 
	 * @param to
	 */
	public final static void dumpAffinitizationState(Appendable to, String prefix) {
		if (cpuLayout != null) {
			try {
				if (cpuAffinityMasksEnabled()) {
					ArrayList<ThreadStats> records = new ArrayList<ThreadStats>();
					// Under the lock, dead threads are pruned and the records are copied. Writing
					// to the Appendable then happens outside the lock.
					synchronized (threadStats) {
						// remove records of threads that are no longer alive
						Iterator<Thread> threadIterator = threadStats.keySet().iterator();
						while (threadIterator.hasNext()) {
							Thread t = threadIterator.next();
							if (!t.isAlive()) {
								threadIterator.remove();
							}
						}

						records.addAll(threadStats.values());
					}

					long defaultAffMask = parseAffinityMask(getDefaultCPUAffinityMask());
					Set<Thread> affinitizedSet = new HashSet<Thread>();
					for (int c = 0; c < cpuLayout.cpus(); c++) {
						if (c > 0) {
							to.append("\n");
						}
						to.append(prefix).append(String.format("Cpu %2d (", c));
						to.append(String.format("socket: %-2d,", cpuLayout.socketId(c)));
						to.append(String.format(" coreid: %-2d,", cpuLayout.coreId(c)));
						to.append(String.format(" thread: %-2d", cpuLayout.threadId(c)));
						to.append(")");

						// Marks CPUs included in the configured default mask. The default is
						// parsed again here, so a config change since startup is reflected.
						if (((1L << c) & defaultAffMask) != 0) {
							to.append(" (DEFAULT)");
						}

						boolean noThreads = true;
						for (int i = 0; i < records.size(); i++) {
							ThreadStats record = records.get(i);
							// A thread is listed under every CPU its recorded mask includes, so a
							// thread with several bits set appears several times.
							if (((1L << c) & record.mask) != 0) {
								noThreads = false;
								affinitizedSet.add(record.thread);
								to.append("\n").append(prefix).append("  -").append(record.thread.getName());
								to.append(" [id=").append(String.valueOf(record.thread.getId()));
								to.append(", state=").append(record.thread.getState().toString()).append("]");
							}
						}
						if (noThreads) {
							to.append("\n").append(prefix).append("  -").append("No Threads");
						}
					}
					// The 10 extra slots absorb threads started between activeCount and enumerate,
					// since enumerate silently drops threads that do not fit. Only the current
					// thread group and its subgroups are covered.
					Thread[] allThreadArray = new Thread[Thread.activeCount() + 10];
					int count = Thread.enumerate(allThreadArray);
					Set<Thread> allThreads = new HashSet<Thread>();
					for (int i = 0; i < count; i++) {
						allThreads.add(allThreadArray[i]);
					}
					allThreads.removeAll(affinitizedSet);
					if (!allThreads.isEmpty()) {
						to.append("\n\n").append(prefix).append("Unaffinitized:");
						for (Thread t : allThreads) {
							to.append("\n").append(prefix).append("  -").append(t.getName());
							to.append(" [id=").append(String.valueOf(t.getId()));
							to.append(", state=").append(t.getState().toString()).append("]");
							// "(configured)" means the thread has a stats record but no CPU of the
							// layout matched its mask.
							final boolean configured;
							synchronized (threadStats) {
								configured = threadStats.containsKey(t);
							}
							to.append(configured ? "(configured)" : "(not configured)");
						}
					}
				} else {
					to.append(prefix).append("Thread affinitization is not enabled.");
				}
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			try {
				to.append(prefix).append("Processor Layout Unavailable");
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the thread stats record for the specified thread.
	 * <p/>
	 * Note: not all threads will have thread stats records. For this to the case,
	 * the threads must have been "registered" using
	 * {@link #registerOrGetThreadStats(Thread)}. In addition to that, a null value
	 * will be returned when they have been deregistered using
	 * {@link #deregister(Thread)}
	 * 
	 * @return the thread stats record for the specified thread.
	 */
	public final static ThreadStats getThreadStats(Thread thread) {
		ThreadStats record;
		synchronized (threadStats) {
			record = threadStats.get(thread);
		}
		if (record == null) {
			return null;
		}
		return record;
	}

	/**
	 * Returns All the thread in the JVM
	 * 
	 * @return the thread in the JVM
	 */
	public final static Thread[] getAllThreads() {
		Thread[] threads = null;
		try {
			// When the probe in the static block failed, the accessor is null. The resulting
			// NullPointerException is caught and all threads come from getAllStackTraces instead.
			threads = (Thread[]) threadsAccessor.invoke(threadBean, (Object[]) null);
		} catch (Throwable thrown) {
			Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
			threads = new Thread[threadSet.size()];
			int c = 0;
			for (Thread t : threadSet) {
				threads[c++] = t;
			}
		}
		return threads;
	}

	/**
	 * Dumps a full stack trace to the provided appendable.
	 * 
	 * @param output
	 *            The appendable where the stack traces of all threads will be
	 *            dumped.
	 * 
	 */
	public static void triggerThreadDump(Appendable output) {
		// Requests locked monitors and synchronizers, which the frame-by-frame "locked" lines
		// below depend on.
		ThreadInfo[] threadInfos = threadBean.dumpAllThreads(true, true);
		Thread[] threads = getAllThreads();
		try {
			output.append("Full thread dump (Hummingbird):\n");
		} catch (IOException io) {
		}

		for (int i = 0; i < threadInfos.length; i++) {
			ThreadInfo ti = threadInfos[i];

			// Thread objects are matched to ThreadInfo by id. A thread that has since ended stays
			// null and prints "prio=?" with no daemon flag.
			Thread thread = null;
			if (threads != null) {
				for (int j = 0; j < threads.length; j++) {
					if (threads[j] != null && threads[j].getId() == ti.getThreadId()) {
						thread = threads[j];
						break;
					}
				}
			}
			try {
				output.append("\n\"").append(ti.getThreadName()).append("\" ").append("#").append(Long.toString(ti.getThreadId()));
				if (thread != null && thread.isDaemon()) {
					output.append(" daemon");
				}
				output.append(" prio=").append(thread == null ? "?" : Integer.toString(thread.getPriority()));
				output.append(" tid=").append(Long.toString(ti.getThreadId()));
				output.append(" ").append(ti.getThreadState().name().toLowerCase());
				output.append("\n   java.lang.Thread.State: ").append(ti.getThreadState().name());
				if (ti.isSuspended()) {
					output.append(" (suspended)");
				}
				if (ti.isInNative()) {
					output.append(" (in native)");
				}
				LockInfo lockinfo = ti.getLockInfo();
				MonitorInfo[] monitors = ti.getLockedMonitors();
				LockInfo[] locks = ti.getLockedSynchronizers();
				for (int s = 0; s < ti.getStackTrace().length; s++) {
					StackTraceElement ste = ti.getStackTrace()[s];
					output.append("\n   at ").append(ste.toString());
					// The blocking lock is printed under the top frame only, and its owner only
					// when one is reported.
					if (s == 0 && lockinfo != null) {
						output.append("\n   - waiting on <").append(Integer.toString(lockinfo.getIdentityHashCode())).append("> (a ")
								.append(lockinfo.getClassName()).append(")");

						if (ti.getLockOwnerId() != -1 || ti.getLockOwnerName() != null) {
							output.append(" (owner: ").append(ti.getLockOwnerName()).append(", id=" + ti.getLockOwnerId()).append(")");
						}
					}

					if (monitors != null) {
						for (int m = 0; m < monitors.length; m++) {
							// A monitor is printed under the frame that acquired it, matched by
							// stack trace element equality.
							if (ste.equals(monitors[m].getLockedStackFrame())) {
								output.append("\n   - locked <").append(Integer.toString(monitors[m].getIdentityHashCode()))
										.append("> (a ").append(monitors[m].getClassName()).append(")");
							}
						}
					}
				}
				if (locks.length > 0) {
					output.append("\n\n   Number of locked synchronizers = ").append(Integer.toString(locks.length));
					for (int k = 0; k < locks.length; k++) {
						output.append("\n   -").append(locks[k].toString());
					}
				}
				output.append("\n");
			} catch (IOException e) {
			}
		}
	}

	public final static void main(String[] args) {
		StringBuffer sb = new StringBuffer();
		dumpProcessorLayout(sb);
		System.out.println(sb);
	}
}
