package com.prilavia.lang;

/**
 * Defines an interface to a collection of int values.
 */
public interface XIntCollection {

    /**
     * @return The number of elements in this collection.
     */
    int size();

    /**
     * @return The head record of the collection. This may be null if the collection is empty.
     * @see XCollection.Record
     */
    XCollection.Record head();

    /**
     * @return The tail record of the collection. This may be null if the collection is empty.
     * @see XCollection.Record
     */
    XCollection.Record tail();

    /**
     * Gets the value of the specified record.
     * 
     * @param record
     *            The record whose value is to be retrieved.
     * @return The record's value.
     * @see XCollection.Record
     */
    int valueOf(final XCollection.Record record);

    /**
     * Deletes the specified record.
     * 
     * @param record
     *            The record to be deleted.
     * @see XCollection.Record
     */
    void delete(final XCollection.Record record);

    /**
     * @return An unmodifiable collection view.
     */
    XIntCollection unmodifiable();

    /**
     * @return This collection instance, making it safe for access from more than one thread.
     */
    XIntCollection shared();

    /**
     * Gets an <code>XIntIterator</code> over the collection.
     * <p>
     * Modifications to the underlying collection during iteration operations will not result in a
     * <code>java.util.ConcurrentModificationException</code> being thrown, nor will visiting elements that have been
     * removed from the collection result in a <code>java.util.NoSuchElementException</code> being thrown.
     * 
     * @return An <code>XIntIterator</code> over the collection.
     */
    XIntIterator iterator();

    /**
     * Gets a reusable <code>XIntIterator</code> over the collection.
     * <p>
     * Modifications to the underlying collection during iteration operations will not result in a
     * <code>java.util.ConcurrentModificationException</code> being thrown, nor will visiting elements that have been
     * removed from the collection result in a <code>java.util.NoSuchElementException</code> being thrown.
     * <p>
     * This provides a reusable persistent instance of <code>XIntIterator</code>. I.e. instead of creating a new
     * iterator object for every use of an iterator, this call will return a cached instance that it reinitializes for
     * every use. Therefore this method is only suitable for iterator usage within the same thread in order to avoid the
     * cost of iterator creation and garbage collection overhead.
     * 
     * @return A reusable <code>XIntIterator</code> over the collection.
     */
    XIntIterator reusableIterator();

    /**
     * @return <code>true</code> if this collection supports iterator modifications (e.g. remove), <code>false</code>
     *         otherwise.
     */
    boolean supportsIteratorModifications();

    /**
     * Adds the specified object to the collection.
     * 
     * @param value
     *            The value to add.
     * @return Always <code>true</code>.
     */
    boolean add(final int value);

    /**
     * Removes the specified object from the collection.
     * 
     * @param value
     *            The value to remove.
     * @return <code>true</code> if the item was removed, <code>false</code> otherwise.
     */
    boolean remove(final int value);

    /**
     * Removes all elements from the collection.
     */
    void clear();

    /**
     * @return <code>true</code> if the collection contains no elements, <code>false</code> otherwise.
     */
    boolean isEmpty();

    /**
     * Tests if the collection contains the specified value.
     * 
     * @param value
     *            The value whose presence is tested in the collection.
     * @return <code>true</code> if the collection contains the specified value, <code>false</code> otherwise.
     */
    boolean contains(final int value);

    /**
     * Adds all elements in the specified collection to this collection.
     * 
     * @param collection
     *            The collection whose elements are to be added to this collection.
     * @return <code>true</code> if this collection was modified, <code>false</code> otherwise.
     */
    boolean addAll(final XIntCollection collection);

    /**
     * Tests if this collection contains all the elements of the specified collection.
     * <p>
     * If the collection contains duplicate values (i.e. the same value appears more than once within the collection),
     * then containment of the other collection's duplicate values is only satisfied if this collection contains the
     * same number of duplicate values.
     * 
     * @param collection
     *            The collection whose elements are to be tested for presence in this collection.
     * @return <code>true</code> if this collection contains all the elements of the specified collection,
     *         <code>false</code> otherwise.
     */
    boolean containsAll(final XIntCollection collection);

    /**
     * Removes all of the elements of the specified collection from this collection.
     * 
     * @param collection
     *            The collection whose elements are to be removed from this collection.
     * @return <code>true</code> if this collection was modified, <code>false</code> otherwise.
     */
    boolean removeAll(final XIntCollection collection);

    /**
     * Retains only the elements in this collection that are contained in the specified collection.
     * 
     * @param collection
     *            The collection whose elements are to be retained in this collection.
     * @return <code>true</code> if this collection was modified, <code>false</code> otherwise.
     */
    boolean retainAll(final XIntCollection collection);

    /**
     * Create a new array containing all of the elements of this collection. The order of elements in the array is the
     * same as the order returned by XIntIterator.
     * <p>
     * The returned array is newly created, i.e. not re-referenced from an internal collection field.
     * 
     * @return An array containing all the elements in this collection.
     */
    int[] toArray();

    /**
     * Returns an array containing all of the elements in this collection; the runtime type of the returned array is
     * that of the specified array. The order of elements in the array is the same as the order returned by XIntIterator.
     * <p>
     * If the specified array is of insufficient size to hold this collection, then a newly allocated array is returned.
     * 
     * @param destination
     *            The array into which the elements of this collection are to be stored, if it is big enough; otherwise,
     *            a new array is allocated for this purpose.
     * @return An array containing all the elements in this collection.
     */
    int[] toArray(final int[] destination);

    /**
     * Tests if the specified object is identical to this object for the purpose of equivalence.
     * <p>
     * Different types of collection (i.e. sets, sorted sets, lists, etc.) override this method to provide more
     * specialized equality semantics.
     * 
     * @param collection
     *            The collection to be tested for equality with this collection.
     * @return <code>true</code> if the specified object is identical to this object for the purpose of equivalence,
     *         <code>false</code> otherwise.
     */
    @Override
    boolean equals(final Object collection);

    /**
     * @return The hash code for the collection.
     */
    @Override
    int hashCode();
}
