package com.prilavia.util;

/**
 * List container for placing items of type T onto a list.
 * <p>
 * A more efficient alterative to placing objects directly onto a {@link UtlList}. This container creates reusable free-listed linked list
 * wrappers for the objects. A single wrapper holds a reference to the object being placed onto the list of type T. By using reusable parameter
 * lists, this avoids the wasteful practice of creating individual list elements for each object are are "place-list-able". The implementation
 * is based on the {@link UtlPool} and {@link UtlList} components.
 * </p>
 *
 * @param <T>
 *            The type of object contained within the list.
 */
public class UtlPlist<T> {
	/**
	 * Element class holds linked list element referencing a list item of type T.
	 *
	 * @param <T>
	 *            The type of object held by the list.
	 */
	public static class Element<T> extends UtlListElement implements UtlPool.Item<Element<T>> {
		private T object;
		private UtlPool<Element<T>> pool;

		Element() {
		}

		public final Element<T> setObject(final T object) {
			this.object = object;
			return this;
		}

		public final T getObject() {
			return object;
		}

		@Override
		public final Element<T> setPool(final UtlPool<Element<T>> pool) {
			this.pool = pool;
			return this;
		}

		@Override
		public final UtlPool<Element<T>> getPool() {
			return pool;
		}

		@Override
		public final Element<T> init() {
			// A recycled element is detached from any list and drops its object reference, so the
			// pool does not keep the payload reachable.
			unlink();
			this.object = null;
			return this;
		}
	}

	public static final class ElementFactory<T> implements UtlPool.Factory<Element<T>> {
		@Override
		public final Element<T> createItem(final Object context) {
			return new Element<T>();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public final Element<T>[] createItemArray(final int size) {
			return (Element<T>[]) new Element[size];
		}
	}

	private final UtlPool<Element<T>> pool;
	private final UtlList list;

	protected UtlPlist() {
		this.list = UtlList.create();
		// The pool is created without a name or params; elements are allocated by the factory on
		// demand.
		pool = UtlPool.create(null, null, new ElementFactory<T>(), null);
	}

	/**
	 * Creates a UtlPlist object.
	 *
	 * @return The new instance.
	 *
	 * @param <T>
	 *            Type of object held by the list.
	 */
	public static <T> UtlPlist<T> create() {
		return new UtlPlist<T>();
	}

	/**
	 * Prepend a list element to the plist for the supplied object.
	 *
	 * @param object
	 *            The object to place on the list.
	 *
	 * @return The linked list wrapper/element that references the object
	 */
	public final Element<T> prepend(final T object) {
		// Always takes a pooled wrapper; the object itself is never linked directly, so one object
		// may appear in several plists.
		final Element<T> element = pool.get(null);
		element.setObject(object);
		list.prepend(element);
		return element;
	}

	/**
	 * Append a list element to the plist for the supplied object.
	 *
	 * @param object
	 *            The object to place on the list.
	 *
	 * @return The linked list wrapper/element that references the object
	 */
	public final Element<T> append(final T object) {
		final Element<T> element = pool.get(null);
		element.setObject(object);
		list.append(element);
		return element;
	}

	/**
	 * Append a list element to the plist a previously created wrapper element.
	 *
	 * @param element
	 *            The list wrapper element.
	 *
	 * @return The linked list wrapper/element that references the object
	 */
	public final Element<T> append(final Element<T> element) {
		// The element must not already be linked; it is not unlinked here first.
		list.append(element);
		return element;
	}

	/**
	 * Retrieve the first list element from the list.
	 *
	 * @return The first list element.
	 */
	public final Element<T> first() {
		// The list acts as its own sentinel; next() on the head gives the first element, or null
		// when the list is empty.
		return (Element<T>) list.next();
	}

	/**
	 * Retrieve the last list element from the list.
	 *
	 * @return The last list element.
	 */
	public final Element<T> last() {
		return (Element<T>) list.previous();
	}

	/**
	 * Remove the supplied list element from the list and return it to the pool.
	 *
	 * @param element
	 *            List element referencing the object that should be removed from the list.
	 */
	public final void remove(final Element<T> element) {
		// Unlink before returning the element to the pool, because the pool may hand it out again
		// immediately. Removing an element twice returns it to the pool twice.
		element.unlink();
		pool.put(element);
	}

	/**
	 * Returns the number of elements in this plist
	 *
	 * @return the number of elements in this plist
	 */
	public final int count() {
		return list.count();
	}

	/**
	 * Removes all elements in this plist
	 */
	public final void clear() {
		Element<T> element;
		// Re-reads the head on every pass because remove() changes it; the loop ends when first()
		// returns null.
		while ((element = first()) != null) {
			remove(element);
		}
	}

	@Override
	public String toString() {
		return "plist" + this.hashCode() + "<count=" + this.count() + ">";
	}
}
