package com.prilavia.util;

import com.prilavia.config.Config;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link UtlReferenceTracker} is used during debug/testing of reference counted entities to track the full lifecycle of
 * an entity.
 */
public class UtlReferenceTracker {

	/**
	 * Global enabled setting if reference tracking is ON for all types.
	 */
	public final static boolean ENABLED;

	private final static HashSet<String> ENABLED_TYPES = new HashSet<String>();
	public final static boolean TYPE_TRACKING_ENABLED;
	static {
		// Both keys are read once at class load, so later changes to the config have no effect
		// until the class is reloaded.
		final boolean enabled = Config.getValue("nv.reftracking.enabled", false);
		final String types = Config.getValue("nv.reftracking.types", UtlConstants.REFTRACKING_TYPES_DEFAULT);
		boolean allTypes = false;
		if (types != null) {
			// The types value is a pipe-separated list of type names, and a "*" entry turns
			// tracking on for every type.
			for (String type : types.split("\\|")) {
				if (type.trim().equals("*")) {
					allTypes = true;
					// Entries after a "*" are never added, because all types are already covered.
					break;
				} else {
					ENABLED_TYPES.add(type.trim());
				}
			}
		}
		ENABLED = enabled || allTypes;
		// This is true when any type at all can be tracked, so callers can skip per-type lookups
		// when it is false.
		TYPE_TRACKING_ENABLED = ENABLED || !ENABLED_TYPES.isEmpty();
		HISTORY_SIZE = Config.getValue("nv.reftracking.historysize", UtlConstants.REFTRACKING_HISTORYSIZE_DEFAULT);
		if (ENABLED) {
			System.err.println("REFERENCE TRACKING IS ENABLED");
		} else if (!ENABLED_TYPES.isEmpty()) {
			System.err.println("REFERENCE TRACKING IS ENABLED FOR: " + ENABLED_TYPES);
		}
	}
	/**
	 * This is declared after the static block but assigned inside it, which is legal for a blank
	 * final.
	 */
	private final static int HISTORY_SIZE;

	/**
	 * {@link HasReferenceTracker} describes an object that contains a reference tracker.
	 */
	public interface HasReferenceTracker {
		/**
		 * Retrieves the reference tracker for this object. MAY be null.
		 */
		UtlReferenceTracker referenceTracker();
	}

	/**
	 * Records the event for an object. Values stored in this class must equals/hashCode based on memory reference only.
	 */
	private abstract static class ReferenceRecord {
		private final Exception stackHolder;
		final String threadName;
		protected final int count;

		protected ReferenceRecord(final int count) {
			this.count = count;
			this.stackHolder = new Exception();
			this.threadName = Thread.currentThread().getName();
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(threadName).append(":").append("\n");
			final StackTraceElement[] stack = this.stackHolder.getStackTrace();
			// The first three frames are skipped so the dump starts near the caller of the hook
			// and not inside the tracker.
			for (int i = 3; i < stack.length; i++) {
				sb.append("  ").append(stack[i].toString()).append("\n");
			}
			return sb.toString();
		}
	}

	/**
	 * Records an init event.
	 */
	private final static class InitializationRecord extends ReferenceRecord {
		protected InitializationRecord(int count) {
			super(count);
		}

		@Override
		public final String toString() {
			return "\nINIT [" + count + "]" + super.toString();
		}
	}

	/**
	 * Records an acquire event.
	 */
	private final static class AcquisitionRecord extends ReferenceRecord {
		protected AcquisitionRecord(int count) {
			super(count);
		}

		@Override
		public final String toString() {
			// The count is the value after the acquire, so the previous value is one less.
			return "\nACQUIRE [" + (count - 1) + " -> " + count + "]" + super.toString();
		}
	}

	/**
	 * Records an dispose event.
	 */
	private final static class DisposalRecord extends ReferenceRecord {
		protected DisposalRecord(int count) {
			super(count);
		}

		@Override
		public final String toString() {
			// The count is the value after the dispose, so the previous value is one more.
			return "\nDISPOSE [" + (count + 1) + " -> " + count + "]" + super.toString();
		}
	}

	private final Object item;
	private UtlReferenceTracker associatedTracker;
	private ConcurrentLinkedQueue<ConcurrentLinkedQueue<ReferenceRecord>> previousHistories = new ConcurrentLinkedQueue<ConcurrentLinkedQueue<ReferenceRecord>>();

	private ConcurrentLinkedQueue<ReferenceRecord> history = new ConcurrentLinkedQueue<ReferenceRecord>();


	/**
	 * Constructor.
	 */
	public UtlReferenceTracker(Object item) {
		this.item = item;
	}

	/**
	 * Notification hook for undispose (should this occur)
	 */
	public final void onUndispose(final int oldCount, final int initCount) {
	}

	/**
	 * Notification hook for init.
	 */
	public final void onInit(final int initCount) {
		// Each init starts a new history. The old one is kept, and only the newest HISTORY_SIZE of
		// them are retained, oldest dropped first.
		if (this.history != null) {
			this.previousHistories.add(this.history);
		}
		this.history = new ConcurrentLinkedQueue<ReferenceRecord>();
		while (this.previousHistories.size() > HISTORY_SIZE) {
			this.previousHistories.remove();
		}
		this.history.add(new InitializationRecord(initCount));
	}

	/**
	 * Notification hook for acquire.
	 */
	public final void onAcquire(final int newCount) {
		this.history.add(new AcquisitionRecord(newCount));
		// A count of 1 or less after an acquire means the acquire was done from zero or below, so
		// the history is dumped.
		if (newCount <= 1) {
			synchronized (this) {
				this.dump();
			}
		}
	}

	/**
	 * Notification hook for dispose.
	 */
	public final void onDispose(final int newCount) {
		this.history.add(new DisposalRecord(newCount));
		// A negative count after a dispose means it was disposed more times than it was acquired.
		if (newCount < 0) {
			synchronized (this) {
				this.dump();
			}
		}
	}

	/**
	 * Dumps the tracked history to stderr.
	 */
	public final void dump() {
		final StringBuilder sb = new StringBuilder();
		this.dump(sb);
		System.err.println(sb);
	}

	/**
	 * Appends the tracked history into the given {@link StringBuilder}.
	 */
	public final void dump(final StringBuilder sb) {
		// The associated tracker is read once into a local, so a concurrent setAssociatedTracker
		// cannot change it partway through the dump.
		final UtlReferenceTracker associated = this.associatedTracker;

		sb
			.append("Reference History for ")
			.append(this.item.getClass().getSimpleName()).append("@").append(this.item.hashCode())
			.append("\n");
		sb.append("   History:\n").append(this.history.toString());
		if (!previousHistories.isEmpty()) {
			sb.append("\nPrevious Histories:\n").append(this.previousHistories.toString());
		}
		if (associated != null) {
			sb.append("\n\nAssociacted Tracker History\n");
			// This recurses into the associated tracker. If two trackers point at each other, the
			// dump never ends.
			associated.dump(sb);
		}
		sb.append("\n");
	}

	/**
	 * Sets the associated tracker whose history is dumped along with this one.
	 */
	public void setAssociatedTracker(UtlReferenceTracker associatedTracker) {
		this.associatedTracker = associatedTracker;
	}

	public static boolean enabled(final Class<?> type) {
		// Lookup is by the fully qualified class name, so entries in the types value must use that
		// form.
		return ENABLED || (!ENABLED_TYPES.isEmpty() && ENABLED_TYPES.contains(type.getName()));
	}

	public static boolean enabled(final String typeName) {
		return ENABLED || (!ENABLED_TYPES.isEmpty() && ENABLED_TYPES.contains(typeName));
	}

}
