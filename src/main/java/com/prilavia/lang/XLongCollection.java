package com.prilavia.lang;

/**
 * Represents a collection of primitive longs
 */
public interface XLongCollection {
	/**
	 * Size
	 * 
	 * @return size
	 */
	int size();
	
	/**
	 * Returns a bookmark to the head of the collection
	 * 
	 * @return record
	 */
	XCollection.Record head();
	
	/**
	 * Returns a bookmark to the tail of the collection
	 * 
	 * @return record
	 */
	XCollection.Record tail();
	
	/**
	 * Returns the value associated with the record
	 * 
	 * @param record
	 * @return associated value
	 */
	long valueOf(XCollection.Record record);
	
	/**
	 * Removes a record from the collection
	 * 
	 * @param record
	 */
	void delete(XCollection.Record record);
	
	/**
	 * Returns an unmodifiable view of the collection
	 * 
	 * @return unmodifiable view
	 */
	XLongCollection unmodifiable();
	
	/**
	 * Returns a thread-safe view of the collection
	 * 
	 * @return shared
	 */
	XLongCollection shared();
	
	/**
	 * Iterator
	 * 
	 * @return Iterator
	 */
	XLongIterator iterator();
	
	/**
	 * Returns a reusable iterator
	 * 
	 * @return iterator
	 */
	XLongIterator reusableIterator();
	
	/**
	 * Returns if the iterator supports modifications
	 * to the underlying collection
	 * 
	 * @return true if iterator modifications are supported
	 */
	boolean supportsIteratorModifications();
		
	
	/**
	 * Adds the specified primitive to the collection
	 * 
	 * @param value
	 * @return true if the collection is modified
	 */
	boolean add(final long value);
	
	/**
	 * Removes the specified primitive from the collection
	 * 
	 * @param value
	 * @return true if the collection is modified
	 */
	boolean remove(final long value);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#clear()
	 */
	void clear();


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#isEmpty()
	 */
	boolean isEmpty();


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#contains(java.lang.Object)
	 */
	boolean contains(final long o);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#addAll(com.prilavia.lang.XCollection)
	 */
	boolean addAll(final XLongCollection c);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#containsAll(com.prilavia.lang.XCollection)
	 */
	boolean containsAll(final XLongCollection c);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#removeAll(com.prilavia.lang.XCollection)
	 */
	boolean removeAll(final XLongCollection c);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#retainAll(com.prilavia.lang.XCollection)
	 */
	boolean retainAll(final XLongCollection c);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#toArray()
	 */
	long[] toArray();


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#toArray(long[])
	 */
	long[] toArray(final long array[] );


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#equals(java.lang.Object)
	 */
	@Override
	boolean equals(final Object o);


	/* (non-Javadoc)
	 * @see com.prilavia.lang.XCollection#hashCode()
	 */
	@Override
	int hashCode();
}
