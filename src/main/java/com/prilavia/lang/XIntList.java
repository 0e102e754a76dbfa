package com.prilavia.lang;

/**
 * The XIntList interface is a specialized subclass of the {@link XIntCollection} interface to
 * support lists of integers (indexes start at 0). Lists allow for multiple elements of
 * the same values to be contained within and support ordered based access and iteration.
 * NOTE: {@link XIntCollection#iterator()} returns an XIntIterator that can be CAST to an
 * {@link XIntListIterator}.
 *
 * @see XIntCollection
 * @see XIntSet
 * @see XIntListIterator
 * @see XList
 */
public interface XIntList extends XIntCollection {

    /**
     * @see XIntCollection#size()
     */
    @Override
	public int size();
    
    /**
     * @see XIntCollection#isEmpty()
     */
    @Override
    public boolean isEmpty();

    /**
     * @see XIntCollection#contains(int)
     */
    @Override    
    public boolean contains(int value);
    
    /**
     * @see XIntCollection#iterator()
     * 
     * Note: The XIntIterator returned can be CAST as XIntListIterator
     * 
     * @return An XIntListIterator that can be used to both traverse the list and update it.
     */
    @Override	
	public XIntIterator iterator();
    
    /**
     * @see XIntCollection#toArray()
     */
    @Override    
    public int[] toArray();
    
    /**
     * @see XIntCollection#toArray(int[])
     */
    @Override    
    public int[] toArray(int[] array);
    
    /**
     * @see XIntCollection#add(int)
     */
    @Override
    public boolean add(int value);

    /**
     * @see XIntCollection#remove(int)
     */
    @Override    
    public boolean remove(int value);

    /**
     * @see XIntCollection#containsAll(XIntCollection)
     */
    @Override    
    public boolean containsAll(XIntCollection values);

    /**
     * @see XIntCollection#addAll(XIntCollection)
     */
    @Override    
    public boolean addAll(XIntCollection values);

    
    /**
     * @see XIntCollection#removeAll(XIntCollection)
     */
    @Override    
    public boolean removeAll(XIntCollection values);
    
    /**
     * @see XIntCollection#retainAll(XIntCollection)
     */
    @Override    
    public boolean retainAll(XIntCollection values);

    /**
     * @see XIntCollection#clear()
     */
    @Override    
    public void clear();

    /**
     * @see XIntCollection#equals(Object)
     */
    @Override        
    public boolean equals(Object obj);

    /**
     * @see XIntCollection#hashCode()
     */
    @Override        
    public int hashCode();

    /**
     * Returns the integer at the specified location in this list.
     * 
     * @param index the index of the integer to return 
     * @return the integer at the specified location
     * @throws IndexOutOfBoundsException if the supplied index is < 0 or >= size()
     */
    public int get(int index);
    
    /**
     * Replaces the element at the specified location in this list with
     * the specified item.
     * 
     * @param index the index of the element to replace
     * @param value the value to be stored at the specified location
     * @return the previous value of the item at the specified location
     * @throws IndexOutOfBoundsException if the supplied index is < 0 or >= size()
     */
    public int set(int index, int value);
    
    /**
     * Inserts the specified integer value at the specified location in this list.
     *
     * @param index the index of the location to insert the item into
     * @param value the integer value to be inserted
     * @throws IndexOutOfBoundsException if the supplied index is < 0 or > size()
     */
    public void add(int index, int value);
    
    /**
     * Inserts the specified values at the specified location in this list.
     *
     * @param index the index of the location to insert the items into
     * @param values a collection of integers to be inserted
     * @return true if this list changed
     * @throws IndexOutOfBoundsException if the supplied index is < 0 or > size()
     */
    public boolean addAll(int index, XIntCollection values);
    
    /**
     * Removes the element at the specified index.
     * 
     * @param index the index of the elemnt to be removed
     * @return the int value that was contained in the element that was just removed
     * @throws IndexOutOfBoundsException if the supplied index is < 0 or >= size()
     */
    public int removeIndex(int index);
    
    /**
     * Finds the first occurrence of a integer value in this list.
     *
     * @param value the value to find
     * @return the index of the first occurrence of the value in the list, or -1 if not found
     */
    public int indexOf(int value);
    
    /**
     * Finds the last occurrence of a integer value in this list. 
     *
     * @param value the value to find
     * @return the index of the last occurrence in the list, or -1 if not found
     */
    public int lastIndexOf(int value);

    /**
     * Provides a ListIterator for this collection.
     *
     * @return a ListIterator
     */
    public XIntListIterator listIterator();
    
    /**
     * Provides a ListIterator for this collection.
     * 
     * The returned list iterator is positioned at the specified index.
     *
     * @param index the index to start iterating from
     * @return a ListIterator positioned at the specified index
     */
    public XIntListIterator listIterator(int index);
    
    /**
     * Provides a view into a sub-list of this list.
        
        subList(0, size()).equals(this)
        subList(0, 0).isEmpty() 
        subList(size(), size()).isEmpty()
     *
     * @param fromIndex the index to start the sublist at
     * @param toIndex the index to finish the sublist at
     * @return a sublist of this collection
     * @throws IndexOutOfBoundsException if the fromIndex is < 0, toIndex > size(), or fromIndex > toIndex
     */
    public XIntList subList(int fromIndex, int toIndex);
}
