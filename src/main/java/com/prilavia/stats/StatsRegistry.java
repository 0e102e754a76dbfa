package com.prilavia.stats;

import cern.colt.list.ObjectArrayList;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Registry for tracking {@link IStats} instances
 */
public final class StatsRegistry {

    private final HashMap<String, IStats> table = new HashMap<String, IStats>();
    private static final StatsRegistry instance = new StatsRegistry();

    private StatsRegistry() {
    }

    /**
     * Gets the singleton instance of this registry
     * @return the singleton stats registry instance
     */
    public static StatsRegistry getInstance() {
        return instance;
    }

    /**
     * Builds the registry key as type, name and a ".stats" suffix; a stats with type "Pool" and
     * name "orders" is keyed "Pool.orders.stats". Callers of get(String) and remove(String) must
     * pass this full form.
     */
    public static String getFullyQualifiedName(final IStats stats) {
        return new StringBuilder().append(stats.getType()).append('.').append(stats.getName()).append(".stats").toString();
    }

    /**
     * Adds the specified stats instance to the registry
     * 
     * @param stats the stats instance to add to the registry
     * 
     * @throws EStatsAlreadyPresentException
     */
    public final void put(final IStats stats) throws EStatsAlreadyPresentException {
        synchronized (table) {
            // The check and the insert run under one lock, so two threads registering the same key
            // cannot both succeed; the second always gets EStatsAlreadyPresentException.
            if (table.containsKey(getFullyQualifiedName(stats))) {
                throw new EStatsAlreadyPresentException();
            } else {
            	table.put(getFullyQualifiedName(stats), stats);
            }
        }
    }

    /**
     * Retrieves the stats instance registered to the specified id.
     * 
     * @param id the id to look up the stats instance with
     * 
     * @return the stats instance associated with the specified id
     */
    public final IStats get(final String id) {
        // Returns null when no stats is registered under the id.
        synchronized (table) {
            return table.get(id);
        }
    }

    /**
     * Retrieves a collection of all registered stats values
     * 
     * @return a collection of registered stats values
     * 
     */
    @SuppressWarnings("rawtypes")
    public final ObjectArrayList getValues() {
        // Copies into a new list while holding the lock, so callers can iterate the result without
        // the lock and without seeing later registry changes.
        synchronized (table) {
            final ObjectArrayList values = new ObjectArrayList();
            for (final IStats stats : table.values()) {
                values.add(stats);
            }

            return values;
        }
    }

    /**
     * Removes the specified stats instance from the registry
     * 
     * @param stats the stats instance to remove.
     * @return the removed stats instance
     */
    public final IStats remove(final IStats stats) {
        // Removal is by key only: any instance with the same type and name is removed, even if it
        // is not the one passed in.
        synchronized (table) {
            return table.remove(getFullyQualifiedName(stats));
        }
    }

    /**
     * Removes the stat with the given id from the registry.
     * 
     * @param id the id of the stats instance to remove from the registry
     * @return the removed stats instance
     * 
     */
    public final IStats remove(final String id) {
        synchronized (table) {
            return table.remove(id);
        }
    }

}
