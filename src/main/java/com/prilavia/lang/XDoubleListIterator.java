/*
 * Declares a two-way cursor over a double list that can also set, add and remove elements.
 */
package com.prilavia.lang;

public interface XDoubleListIterator extends XDoubleIterator {
	 
	@Override boolean hasNext();
	@Override double next();
	boolean hasPrevious();
	double previous();
	int nextIndex();
	int previousIndex();
	@Override void remove();
	void set(double element);
	void add(double element);	
}
