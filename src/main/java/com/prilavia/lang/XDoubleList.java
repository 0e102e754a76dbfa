/*
 * Declares a list of primitive double values: the XDoubleCollection operations, redeclared here,
 * plus reading, replacing, inserting, removing and finding elements by zero-based position, list
 * iterators and sub-lists.
 */
package com.prilavia.lang;

public interface XDoubleList extends XDoubleCollection {
 
	@Override int size();
	@Override boolean isEmpty();
	@Override boolean contains(double element);
	@Override XDoubleIterator iterator();				
	@Override double[] toArray();
	@Override double[] toArray(double[] values);		
	@Override boolean add(double element);
	@Override boolean remove(double element);	
	@Override boolean containsAll(XDoubleCollection collection);			
	@Override boolean addAll(XDoubleCollection collection);	
	boolean addAll(int index, XDoubleCollection collection);		
	@Override boolean removeAll(XDoubleCollection collection);				
	@Override boolean retainAll(XDoubleCollection collection);	
	@Override void clear();			
	@Override boolean equals(java.lang.Object o);		
	@Override int hashCode();
	
	double get(int index);				
	double set(int index, double element);	
	void add(int index, double element);			
	double remove(int index);			
	/**
	 * XDoubleLinkedList compares with ==, so indexOf(Double.NaN) returns -1, and -0.0 matches a
	 * stored 0.0.
	 */
	int indexOf(double o);			
	int lastIndexOf(double o);
	XDoubleListIterator listIterator();
	XDoubleListIterator listIterator(int index);	
	/**
	 * XDoubleLinkedList returns a view over its own nodes; fromIndex is inclusive and toIndex
	 * exclusive.
	 */
	XDoubleList subList(int fromIndex, int toIndex);				
}
