package vanilla.java.affinity;

/**
 * Stand-in for the vanilla.java.affinity API, which no registry serves: hands on to
 * com.higherfrequencytrading.affinity.AffinitySupport.
 */
public final class AffinitySupport {
	private AffinitySupport() {
	}

	public static void setAffinity(final long affinity) {
		com.higherfrequencytrading.affinity.AffinitySupport.setAffinity(affinity);
	}
}
