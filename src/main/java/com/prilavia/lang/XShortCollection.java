package com.prilavia.lang;

/**
 * A collection of primitive shorts
 */
public interface XShortCollection {
    /**
     * @return the size of the collection. 
     * Note that this is a constant time operation.
     * <p/>
     * Return -1 if the collection implementation does not support constant time sized.
     */
    int size();
    
    /**
     * Returns the head record.
     * 
     * @return The head record or <code>null</code> if the list is empty.
     */
    XCollection.Record head();
    
    /**
     * Return the tail record of the list.
     * 
     * @return The tail record or <code>null</code> if the list is empty.
     */
    XCollection.Record tail();
    
    /**
     * Reads the value for a given entry of the list.
     * 
     * @param entry The entry that has been obtained via a previous
     *            iterator.
     * @return The value held in the entry
     */
    short valueOf(XCollection.Record entry);
    
    /**
     * Deletes an entry of the list.
     * @param record The record to delete.
     */
    void delete(XCollection.Record record);

    
    /**
     * Creates a read-only wrapper on the collection.
     * 
     * @return the read-only  wrapper.
     */
    XShortCollection unmodifiable();

    /**
     * Gets a view of this collection that is "safe" to use from multiple threads.
     * <p/>
     * The returned collection does not allow iterator updates (i.e. adding and removing within
     * an iteration). Multithreaded use is achieved by synchronizing on the collection itself.
     * <p/>
     * If this collection is already multithread safe then the collection itself will be returned.
     * 
     * @return A multithread safe view of the collection.
     */
    XShortCollection shared();

    
    /**
     * @return An iterator over the list.
     */
    XShortIterator iterator();

    /**
     * Obtains an iterator over the collection.
     * <p/>
     * N.B. This method will return a shared iterator over the collection.
     * The iterators <code>hasNext()</code> and <code>next()</code> methods
     * cannot be used in nested iterations. This method is optimized
     * for allocation-free foreach iteration. For general iteration, 
     * use XCollection.iterator to obtain an isolated iterator.
     */
    XShortIterator reusableIterator();
    
    /**
     * @return Returns true if the collection supports adding and/or removing 
     * method within iteration via an associated iterator.
     */
    boolean supportsIteratorModifications();
    
    /**
     * Adds a primitive short to the collection.
     * 
     * @param value The value to add.
     * @return <code>true</code>
     */
    boolean add(short value);

    /**
     * Removes all elements of the list with this value.
     * 
     * @param value The value of the elements to remove.
     * @return <code>true</code> if one or more elements were removed.
     */
    boolean remove(short value);

    /**
     * Clears the collection.
     */
    void clear();

    /**
     * @return true if the list is empty.
     */
    boolean isEmpty();

    /**
     * @param value The value to search for.
     * @return <code>true</code> if the collection contains this value.
     */
    boolean contains(short value);

    /**
     * Adds all primitive shorts in the specified collection.
     * 
     * @param collection The collection to add from.
     * @return <code>true</code>
     */
    boolean addAll(XShortCollection collection);

    /**
     * Tests of the collection contains all the 
     * elements in the specified collection.
     * 
     * @param collection The collection to look for.
     * @return <code>true</code> if the all elements of the specified
     * collection are present.
     */
    boolean containsAll(XShortCollection collection);

    /**
     * Removes all primitive shorts from the collection if those
     * are present in the specified collection.
     * 
     * @param collection The collection to intersect with.
     * @return <code>true</code> if one or more primitive short values are removed. 
     */
    boolean removeAll(XShortCollection collection);

    /**
     * Retains only the elements of this collection that are present in the 
     * specified collection.
     * 
     * @param collection The collection to intersect with.
     * @return <code>true</code> if one or more primitive short values are removed. 
     */
    boolean retainAll(XShortCollection collection);

    /**
     * Converts the collection to a java array of primitive shorts.
     * 
     * @return The java array.
     */
    short[] toArray();

    /**
     * Converts the collection to the specified java array of
     * primitive shorts. If the specified array is not large enough
     * to hold the elements, then a new array is allocated and returned.
     * 
     * @param array The array to copy elements to.
     * @return The java array.
     */
    short[] toArray(short[] array);

    /**
     * Compares the supplied collection for element wise
     * equality.
     * 
     * @param object The collection to compare with.
     * @return <code>true</code> if both collections are element wise equal.
     */
    @Override
    boolean equals(Object object);

    /**
     * @return A hashcode that is computed from the elements of the
     * list.
     */
    @Override
    int hashCode();
}
