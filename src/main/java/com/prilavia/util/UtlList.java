package com.prilavia.util;

/**
 * {@link UtlList} is an intrusive doubly linked list of {@link UtlListElement}s. The list is its own
 * sentinel: {@link #next()} gives its first element and {@link #previous()} its last, or null when
 * it is empty. Not thread-safe.
 */
public class UtlList extends UtlListElement {
	/**
	 * Package-private so UtlListElement.unlink can decrement it.
	 */
	int count;

	protected UtlList() {
		// An empty list points at itself, so next() and previous() see the sentinel and return
		// null.
		next = previous = list = this;
	}

	public static UtlList create() {
		return new UtlList();
	}

	public void append(final UtlListElement element) {
		// Inserts between the last element and the sentinel; in an empty list previous is this.
		link(element, previous, this);
	}

	public void prepend(final UtlListElement element) {
		link(element, this, next);
	}

	private void link(final UtlListElement element, final UtlListElement before, final UtlListElement after) {
		// An element linked to any list, this one included, must be unlinked first.
		if (element.list != null) {
			throw new IllegalStateException("element is already linked");
		}
		element.previous = before;
		element.next = after;
		before.next = element;
		after.previous = element;
		element.list = this;
		count++;
	}

	public int count() {
		return count;
	}
}
