package vanilla.java.affinity;

/**
 * Stand-in for the vanilla.java.affinity API, which no registry serves: the processor layout, read
 * through com.higherfrequencytrading.affinity (see {@link AffinityLock#cpuLayout()}).
 */
public interface CpuLayout {
	int cpus();

	int socketId(int cpuId);

	int coreId(int cpuId);

	int threadId(int cpuId);
}
