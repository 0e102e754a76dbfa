package com.prilavia.util;

import cern.colt.list.ObjectArrayList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central registry where all pools created in the same JVM instance are registered.
 * <p>
 * By default pools register themselves with the registry so that they can be easily queried and examined by monitoring and visualization tools.
 * </p>
 * <p>
 * The default registration behavior can be overridden by specifying <em>nv.poolregistry.enabled=false</em> as a JVM system property.
 * </p>
 */
public final class UtlPoolRegistry {
	private final HashMap<String, UtlPool<?>> pools = new HashMap<String, UtlPool<?>>();
	/**
	 * Concurrent map used as a set, so notification loops can iterate it without holding the pools
	 * lock.
	 */
	private final Map<EventHandler, EventHandler> eventHandlers = new ConcurrentHashMap<EventHandler, EventHandler>();
	private final static UtlPoolRegistry instance = new UtlPoolRegistry();
	/**
	 * Read from JVM system properties only, once at class load.
	 */
	private static final boolean enabled = UtlProps.getValue(System.getProperties(), "nv.poolregistry.enabled", true);

	/**
	 * UtlPoolRegistryEventHandler provides handlers that subscribers can register for to be notified whenever a pool has been added or removed from the
	 * registry.
	 *
	 */
	public interface EventHandler {
		/**
		 * onPoolAdded will be called when a pool has been added to the registry.
		 *
		 * @param pool The pool that has been added to the registry.
		 */
		public void onPoolAdded(UtlPool<?> pool);

		/**
		 * onPoolRemoved will be called when a pool has been removed from the registry.
		 *
		 * @param pool The pool that has been removed from the registry.
		 */
		public void onPoolRemoved(UtlPool<?> pool);
	}

	private UtlPoolRegistry() {
	}

	/**
	 * Returns the singleton instance of the pool registry.
	 * <p>
	 * The pool registry is a singleton object that tracks and maintains pools within the JVM. It is designed to provide detached and (asynchronous) real-time
	 * access and visibility into pool metrics.
	 * </p>
	 *
	 * @return The singleton UtlPoolRegistry instance.
	 */
	public static UtlPoolRegistry getInstance() {
		return instance;
	}

	final void put(final UtlPool<?> pool) {
		if (enabled) {
			boolean added = false;
			// ensure any previous one is removed
			remove(pool);
			synchronized (pools) {
				pools.put(pool.key(), pool);
				added = true;
			}

			if (added) {
				// notify event handlers
				for (final EventHandler eventHandler : eventHandlers.keySet()) {
					eventHandler.onPoolAdded(pool);
				}
			}
		}
	}

	/**
	 * Return a pool from the registry matching a supplied key.
	 * <p>
	 * The key must match the following format:
	 * <p>
	 * pooltype-poolname By using this lookup, you can avoid having direct references to the actual pool object. iNstead, you must resolve the pool from the
	 * registry within the JVM to determine if it is still active.
	 * </p>
	 *
	 *
	 * @return Registered pool matching the supplied key, or null if the pool is not registered for the supplied key
	 */
	public final UtlPool<?> get(final String key) {
		synchronized (pools) {
			return pools.get(key);
		}
	}

	/**
	 * Return an array containing all pools registered in the VM registry.
	 * <p>
	 * The returned set represents an array copy of the pools present in the registry. No lock is held once it is returned, so update operations
	 * can break this array copy instantly after it was obtained. The values returned should therefore be used to understand the present state of the
	 * registry, and not necessarily detect it's changing state.
	 * </p>
	 *
	 * @param handler Optional event handler that should be registered with the registry to receive change notifications
	 *
	 * @return An array of all registered pools.
	 *
	 * @see UtlPoolRegistry#removeHandler(EventHandler) UtlPoolRegistry.removeHandler
	 */
	public final ObjectArrayList getValues(final EventHandler handler) {
		synchronized (pools) {
			final ObjectArrayList list = new ObjectArrayList();
			// Snapshot copy; callers may iterate it after the lock is released.
			for (final Iterator<UtlPool<?>> poolsIterator = pools.values().iterator(); poolsIterator.hasNext();) {
				list.add(poolsIterator.next());
			}

			// add this in same lock so that any add or removes happen after
			// this is added
			if (handler != null) {
				// Registered under the same lock as the snapshot, so every later add or remove is
				// reported and none is missed or counted twice.
				eventHandlers.put(handler, handler);
			}

			return list;
		}
	}

	/**
	 * Remove handler from the list of listeners to be notified whenever a pool is added/removed.
	 *
	 * @see UtlPoolRegistry#getValues(EventHandler) UtlPoolRegistry.getValues
	 */
	public final void removeHandler(final EventHandler handler) {
		synchronized (pools) {
			if (handler != null) {
				eventHandlers.remove(handler);
			}
		}
	}

	/**
	 * Removal is by key only; a different pool registered under the same key is removed as well.
	 */
	final void remove(final UtlPool<?> pool) {
		if (enabled) {
			boolean found = false;
			synchronized (pools) {
				// Unknown keys return early, so no removal event fires for pools that were never
				// registered.
				if (!pools.containsKey(pool.key())) {
					return;
				}
				pools.remove(pool.key());
				found = true;
			}
			if (found) {
				// notify event handlers
				for (final EventHandler eventHandler : eventHandlers.keySet()) {
					eventHandler.onPoolRemoved(pool);
				}
			}
		}
	}
}
