package vanilla.java.affinity.impl;

import vanilla.java.affinity.CpuLayout;

/**
 * Stand-in for the vanilla.java.affinity API, which no registry serves: a layout that knows only
 * the processor count (one socket, one thread a core).
 */
public class NoCpuLayout implements CpuLayout {
	private final int cpus;

	public NoCpuLayout(final int cpus) {
		this.cpus = cpus;
	}

	@Override
	public int cpus() {
		return cpus;
	}

	@Override
	public int socketId(final int cpuId) {
		return 0;
	}

	@Override
	public int coreId(final int cpuId) {
		return cpuId;
	}

	@Override
	public int threadId(final int cpuId) {
		return 0;
	}
}
