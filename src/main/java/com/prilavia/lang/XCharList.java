package com.prilavia.lang;

/**
 * Interface for Char lists.
 */
public interface XCharList extends XCharCollection {
    
    // XCharCollection overrides 
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#size()
     */
    int size();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#isEmpty()
     */
    boolean isEmpty();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#contains(char)
     */
    boolean contains(char value);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#iterator()
     */
    XCharIterator iterator();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#toArray()
     */
    char[] toArray();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#toArray(char[])
     */
    char[] toArray(char[] a);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#add(char)
     */
    boolean add(char e);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#remove(char)
     */
    boolean remove(char value);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#containsAll(com.prilavia.lang.XCharCollection)
     */
    boolean containsAll(XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#addAll(com.prilavia.lang.XCharCollection)
     */
    boolean addAll(XCharCollection c);
    
    /**
     * Inserts all the values of the specified collection into this list from the specified index onwards.
     * 
     * @param index index at which to insert values.
     * @param values the values to be added.
     * @return <code>true</code> if this list changed as a result of calling this method, 
     *         <code>false</code> otherwise.
     */
    boolean addAll(int index, XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#removeAll(com.prilavia.lang.XCharCollection)
     */
    boolean removeAll(XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#retainAll(com.prilavia.lang.XCharCollection)
     */
    boolean retainAll(XCharCollection c);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#clear()
     */
    void clear();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#equals(java.lang.Object)
     */
    boolean equals(Object o);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#hashCode()
     */
    int hashCode();
    
    /**
     * Returns the value at the specified index of this list.
     * 
     * @param index index of value.
     * @return the value at the specified index of this list.
     */
    char get(int index);
    
    /**
     * Sets the value at the specified index of this list.
     * 
     * @param index index at which the value is to be set.
     * @param value the value to be set.
     * @return the value previously at the specified index.
     */
    char set(int index, char value);
    
    /**
     * Inserts the specified value at the specified index of this list.
     * 
     * @param index the index at which the specified value must be inserted. If 
     *          <code>size()</code>, the object is added at the end of this list. 
     * @param value the value to be inserted
     */
    void add(int index, char value);
    
    /**
     * Removes the value at the specified index in this list.
     * 
     * @param index index of the value to be removed.
     * @return the previous value at the specified index in this list.
     */
    char remove(int index);
    
    /**
     * Returns the index of the first occurrence of specified value 
     * within this list or <code>-1</code> if this list does not contain this value.
     * 
     * @param value value sought by this method.
     * @return the index of the first occurrence of  specified value 
     *         within this list or <code>-1</code> if this list does not contain this 
     *         value.
     */
    int indexOf(char value);
    
    /**
     * Returns the index of the last occurrence of specified value
     * within this list or <code>-1</code> if this list does not contain this value.
     * 
     * @param value value sought by this method.
     * @return the index of the last occurrence of the specified value
     *         within this list or <code>-1</code> if this list does not contain this value.
     */
    int lastIndexOf(char value);
    
    /**
     * Returns a list iterator of the values in this list.
     * The returned list iterator is not thread safe and can only be used by a 
     * single thread at any point in time.
     * 
     * @return a list iterator of the values in this list.
     * @see #listIterator(int) 
     */
    XCharListIterator listIterator();
    
    /**
     * Returns a list iterator of the values in this list starting at the specified start index.
     * The returned list iterator is not thread safe and can only be used by a 
     * single thread at any point in time.
     *
     * @param start the start index to start iterating from.
     * @return a list iterator of the values in this list from index onwards.
     * @see #listIterator()  
     */
    XCharListIterator listIterator(int start);
    
    /**
     * Returns a view of the portion of this list between the specified <code>from</code>, 
     * inclusive, and <code>to</code>, exclusive. 
     * 
     * @param from the index of the first element (inclusive).
     * @param to the index of the last element (exclusive).
     * @return a view of the portion of this list between the specified <code>from</code>, 
     *         inclusive, and <code>to</code>, exclusive. 
     */
    XCharList subList(int from, int to);
}
