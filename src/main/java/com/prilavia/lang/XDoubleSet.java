/*
 * Declares a set of primitive double values; every method carries @Override, so it adds no
 * operation to XDoubleCollection and lacks XDoubleList's positional access, insertion, search,
 * list iterators and sub-lists.
 */
package com.prilavia.lang;

public interface XDoubleSet extends XDoubleCollection {
 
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
	@Override boolean retainAll(XDoubleCollection collection);	
	@Override boolean removeAll(XDoubleCollection collection);				
	@Override void clear();			
	@Override boolean equals(java.lang.Object o);		
	@Override int hashCode();	
}
