package com.prilavia.env;

import com.prilavia.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * {@link Env} reads properties that may change at run time: a value comes from {@link Config}, and
 * the callback given with it is told of each later change, which {@link Config#resetEnvironment()}
 * reports through {@link #environmentChanged()}.
 */
public final class Env {
	/**
	 * Told when a watched property changes.
	 */
	public interface PropertyChangeCallback {
		/**
		 * @param oldValue
		 *            the property's former text, or null when it was not set
		 * @param newValue
		 *            the property's new text, or null when it is no longer set
		 */
		void onPropertyChange(String name, Object oldValue, Object newValue);
	}

	// the last text seen of each watched property, and its callbacks
	private static final Map<String, String> values = new HashMap<String, String>();
	/**
	 * Both maps are guarded by the lock on values.
	 */
	private static final Map<String, List<PropertyChangeCallback>> callbacks = new HashMap<String, List<PropertyChangeCallback>>();

	private Env() {
	}

	/**
	 * Returns the property's current value and keeps the callback, which is told of later changes
	 * with the property's text.
	 */
	public static boolean getValue(final String name, final boolean defaultValue, final PropertyChangeCallback callback) {
		synchronized (values) {
			// Records the current text, so only a change after this call is reported. Each call
			// adds its callback again, so a callback given twice is told twice.
			values.put(name, Config.getValue(name));
			if (callback != null) {
				callbacks.computeIfAbsent(name, n -> new ArrayList<PropertyChangeCallback>()).add(callback);
			}
		}
		// A missing or empty value gives the default.
		return Config.getValue(name, defaultValue);
	}

	/**
	 * Compares each watched property with its last text and tells its callbacks when it changed.
	 */
	public static void environmentChanged() {
		// Changes are gathered under the lock, so a callback can call getValue without deadlock.
		final List<Object[]> changes = new ArrayList<Object[]>();
		synchronized (values) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				final String newValue = Config.getValue(entry.getKey());
				if (!Objects.equals(entry.getValue(), newValue)) {
					// A property watched with a null callback has no list; it is still tracked.
					for (PropertyChangeCallback callback : callbacks.getOrDefault(entry.getKey(), new ArrayList<PropertyChangeCallback>())) {
						changes.add(new Object[] { callback, entry.getKey(), entry.getValue(), newValue });
					}
					// Updating the last text keeps one change from being reported twice.
					entry.setValue(newValue);
				}
			}
		}
		// callbacks run outside the lock
		for (Object[] change : changes) {
			((PropertyChangeCallback) change[0]).onPropertyChange((String) change[1], change[2], change[3]);
		}
	}
}
