package com.prilavia.lang;

/**                                                                                        
 * A generic list
 */
public interface XFloatList extends XFloatCollection {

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
     * Inserts the specified collection into this list at the specified index
     */
    boolean addAll(int index, XFloatCollection c);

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

    /**
     * Returns the element at the specified index
     */
    float get(int index);

    /**
     * Sets the element at the specified index
     */
    float set(int index, float element);

    /**
     * Inserts an element at the specified index
     */
    void add(int index, float element);

    /**
     * Removes the element at the specified index
     */
    float remove(int index);

    /**
     * Returns the index of the first occurrence of the element in this list
     */
    int indexOf(float o);

    /**
     * Returns the index of the last occurrence of the element in this list
     */
    int lastIndexOf(float o);

    /** 
     * Returns a list iterator on this list
     */
    XFloatListIterator listIterator();

    /**
     * Returns a list iterator on this list starting at the specified index
     */
    XFloatListIterator listIterator(int index);

    /**
     * Returns a subview on this list
     */
    XFloatList subList(int fromIndex, int toIndex);
}
