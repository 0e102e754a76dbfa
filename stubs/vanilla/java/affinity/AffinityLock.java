package vanilla.java.affinity;

import com.higherfrequencytrading.affinity.impl.VanillaCpuLayout;

import vanilla.java.affinity.impl.NoCpuLayout;

/**
 * Stand-in for the vanilla.java.affinity API, which no registry serves. It reads the layout through
 * com.higherfrequencytrading.affinity's VanillaCpuLayout (that library's own AffinityLock prints a
 * line to stdout when first used).
 */
public final class AffinityLock {
	private AffinityLock() {
	}

	/**
	 * @return the layout of this machine's processors, or a {@link NoCpuLayout} when it can't be read
	 */
	public static CpuLayout cpuLayout() {
		try {
			// Reads the layout anew on each call; the library reads it once.
			final VanillaCpuLayout layout = VanillaCpuLayout.fromCpuInfo();
			return new CpuLayout() {
				@Override
				public int cpus() {
					return layout.cpus();
				}

				@Override
				public int socketId(final int cpuId) {
					return layout.socketId(cpuId);
				}

				@Override
				public int coreId(final int cpuId) {
					return layout.coreId(cpuId);
				}

				@Override
				public int threadId(final int cpuId) {
					return layout.threadId(cpuId);
				}

				@Override
				public String toString() {
					return layout.toString();
				}
			};
		}
		catch (Exception e) {
			return new NoCpuLayout(Runtime.getRuntime().availableProcessors());
		}
	}
}
