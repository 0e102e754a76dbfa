package com.prilavia.lang;

/**
 * A set of primitive floats with the same operations as a float collection and no index-based
 * access, unlike a float list.
 */
public interface XFloatSet extends XFloatCollection {

    /**
     * Returns the number of elements in this collection.
     */
    int size();

    /**
     * Returns <tt>true</tt> if this collection is empty.
     */
    boolean isEmpty();

    /**
     * Returns <tt>true</tt> if this collection contains the specified
     * element
     */
    boolean contains(float o);

    /**
     * Returns an iterator for this collection
     */
    XFloatIterator iterator();

    /**
     * Converts this collection to a primitive array
     */
    float[] toArray();

    /**
     * Converts this collection to a primitive array
     */
    float[] toArray(float[] a);

    /**
     * Adds to this collection
     */
    boolean add(float o);

    /**
     * Removes from this collection 
     */
    boolean remove(float o);

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements
     * of the specified collection.
     */
    boolean containsAll(XFloatCollection c);

    /**
     * Adds the specified collection to this collection 
     */
    boolean addAll(XFloatCollection c);

    /**
     * Removes all of this collection's elements that are also contained in the
     * specified collection.
     */
    boolean removeAll(XFloatCollection c);

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection 
     */
    boolean retainAll(XFloatCollection c);

    /**
     * Removes all elements from this collection 
     */
    void clear();

    /**
     * Returns true if this object and the specified object are equal. Two
     * collections are equal if they have the same number of elements and each
     * pair of corresponding elements from both collections are equal.
     */
    boolean equals(Object o);

    /**
     * Returns the hashcode for this collection
     */
    int hashCode();
}
