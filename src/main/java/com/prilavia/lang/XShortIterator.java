/*
 * Declares forward iteration over short values, with removal and rewinding.
 */
package com.prilavia.lang;

public interface XShortIterator {
	boolean hasNext();
	short next();
	void remove();
	XShortIterator toFirst();
}
