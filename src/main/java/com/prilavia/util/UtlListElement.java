package com.prilavia.util;

/**
 * {@link UtlListElement} is an element of an intrusive doubly linked {@link UtlList}.
 */
public class UtlListElement {
	UtlListElement next;
	UtlListElement previous;
	/**
	 * Null while unlinked; link and unlink test it to tell linked from unlinked.
	 */
	UtlList list;

	/**
	 * @return the next element of its list, or null at the end or when not linked
	 */
	public UtlListElement next() {
		// Hitting the sentinel ends a walk. For an unlinked element next and list are both null,
		// so null too.
		return next == list ? null : next;
	}

	/**
	 * @return the previous element of its list, or null at the start or when not linked
	 */
	public UtlListElement previous() {
		return previous == list ? null : previous;
	}

	/**
	 * Removes this element from its list; does nothing when it is not linked.
	 */
	public void unlink() {
		if (list == null) {
			return;
		}
		previous.next = next;
		next.previous = previous;
		list.count--;
		// Cleared so the element no longer holds its old neighbours and can be linked again.
		next = previous = null;
		list = null;
	}
}
