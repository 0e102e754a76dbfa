package com.prilavia.lang;

/**
 * Class XByteList defines a sequential order of 
 * primitive byte values and provides positional access to its 
 * elements.
 * 
 */
public interface XByteList extends XByteCollection {
	// Query Operations:
	
    /**
     * Returns the number of values in this list. 
     *
     * @return the number of values in this list.
     */
    @Override
    int size();

    /** 
     * Returns <code>true</code> if this list contains no values.
     *
     * @return <code>true</code> if this list contains no values.
     */
    @Override
    boolean isEmpty();

    /**
     * Returns <code>true</code> if this list contains the specified value.<p>
     *
     * More formally, returns <code>true</code> if and only if this list contains
     * at least one value <code>e</code> such that
     * <code>value == e</code>.
     *
     * @param value element whose presence in this list is to be tested.
     * @return <code>true</code> if this list contains the specified value.
     */
    @Override
    boolean contains(byte value);

    /**
     * Returns an iterator providing access to the values
     * of this list in the order they are encountered.
     *
     * @return an iterator providing access to the values
     * of this list 
     */
    @Override
    XByteIterator iterator();

    /**
     * Returns an array containing all of the values in this
     * collection.
     *
     * @return an array containing the values of this collection.
     */
    @Override
    byte[] toArray();

    /**
     * Returns an array containing the collection values, using the 
     * specified array if it is large enough.
     * 
     * @return an array containing the collection values.
     */
    @Override
    byte[] toArray(byte[] array);

    // Modification Operations
    
    /**
     * Add a value to the collection (optional operation). 
     *
     * @param value value to add into this collection.
     * @return <code>true</code> if collection changes.
     */
    @Override
    boolean add(byte value);

    /**
     * Removes a single instance of the specified element from this
     * collection, if it is present (optional operation).  More formally,
     * removes an element e such that <code>value == e</code>, if
     * this collection contains one or more such values.  Returns
     * <code>true</code> if this collection contained the specified
     * value (or equivalently, if this collection changed as a
     * result of the call).  
     *
     * @param value element to be removed from this collection, if present.
     * @return <code>true</code> if this collection changed as a result of the call.
     */
    @Override
    boolean remove(byte value);


    // Bulk Operations
    
    /**
     * Returns <code>true</code> if this collection contains all of the values
     * of <code>values</code>.
     *
     * @param values values to be checked for containment in this collection.
     * @return <code>true</code> if this collection contains all of the values
     * of <code>values</code>.
     */
    @Override
    boolean containsAll(XByteCollection values);

    /**
     * Adds all of the values in the specified collection to this collection
     * (optional operation).  The behavior of this operation is undefined if
     * the specified collection is modified while the operation is in
     * progress. (This implies that the behavior of this call is undefined if
     * the specified collection is this collection, and this collection is
     * nonempty.)
     *
     * @param values values to be inserted into this collection.
     * @return <code>true</code> if this collection changed as a result of the call.
     */
    @Override
    boolean addAll(XByteCollection values);

    
    /**
     * Inserts all of the values in the specified collection into this list at
     * the specified position (optional operation).  Shifts the value
     * currently at that position (if any) and any subsequent values to
     * the right (increases their indices).  The new values will appear
     * in the list in the order that they are returned by the
     * specified collection's iterator.
     *
     * @param index index at which to insert the first value
     *              from the specified collection.
     * @param values values to be inserted into this collection.
     * @return <code>true</code> if this list changed as a result of the call.
     * @throws IndexOutOfBoundsException if the specified index is out of
     *            range (<code> (index < 0 || index > size())</code>).
     */
    boolean addAll(int index, XByteCollection values);

    /**
     * Removes all this collection's elements that are also contained in the
     * specified collection (optional operation).  After this call returns,
     * this collection will contain no values in common with the specified
     * collection.
     *
     * @param values elements to be removed from this collection.
     * @return <code>true</code> if this collection changed as a result of the call.
     */
    @Override
    boolean removeAll(XByteCollection values);

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection (optional operation).  In other words, removes
     * from this collection all of its terms that are not contained in the
     * specified collection.
     *
     * @param values elements to be retained in this collection.
     * @return <code>true</code> if this collection changed as a result of the
     *         call.
     */
    @Override
    boolean retainAll(XByteCollection values);

    /**
     * Removes all of the elements from this collection (optional operation).
     * The collection will be empty after this method returns.
     */
    @Override
    void clear();


    // Comparison and hashing

    /**
     * Compares the specified object with this collection for equality. <p>
     *
     * While the <tt>XByteCollection</tt> interface adds no stipulations to the
     * general contract for the <tt>Object.equals</tt>, programmers who
     * implement the <tt>XByteCollection</tt> interface "directly" (in other
     * words, create a class that is a <tt>Collection</tt> but is
     * not a <tt>Set</tt> or a <tt>List</tt>) must exercise care if they choose
     * to override the <tt>Object.equals</tt>.  It is not necessary
     * to do so, and the simplest course of action is to rely on
     * <tt>Object</tt>'s implementation, but the implementor may wish to
     * implement a "value comparison" in place of the default "reference
     * comparison."  (The <tt>List</tt> and <tt>Set</tt> interfaces
     * mandate such value comparisons.)<p>
     *
     * The general contract for the <tt>Object.equals</tt> method states
     * that equals must be symmetric (in other words, <tt>a.equals(b)</tt>
     * if and only if <tt>b.equals(a)</tt>).  The contracts for
     * <tt>List.equals</tt> and <tt>Set.equals</tt>  state that lists are only
     * equal to other lists, and sets to other sets.  Thus, a custom
     * <tt>equals</tt> method for a collection class that implements neither
     * the <tt>List</tt> nor <tt>Set</tt> interface must return
     * <tt>false</tt> when this collection is compared to any list or set.
     * (By the same logic, it is not possible to write a class that
     * correctly implements both the <tt>List</tt> and <tt>Set</tt>
     * interfaces.)
     *
     * @param obj Object to be compared for equality with this collection.
     * @return <code>true</code> if the specified object is equal to this collection
     */
    @Override
    boolean equals(Object obj);

    /**
     * Returns the hash code value for this collection.  While the
     * <tt>XByteCollection</tt> interface adds no stipulations to the general
     * contract for the <tt>Object.hashCode</tt> method, programmers should
     * take note that any class that overrides the <tt>Object.equals</tt>
     * method must also override the <tt>Object.hashCode</tt> method in order
     * to satisfy the general contract for the <tt>Object.hashCode</tt>method.
     * In particular, <tt>c1.equals(c2)</tt> implies that
     * <tt>c1.hashCode()==c2.hashCode()</tt>.
     *
     * @return the hash code value for this collection.
     */
    @Override
    int hashCode();


	// Positional Access Operations 
    
    /**
     * Returns the value at the specified position in this list. 
     *
     * @param index index of value to return.
     * @return the value at the specified position in this list. 
     * @exception IndexOutOfBoundsException if the index is out of range (<tt>index
     * < 0 || index >= size()</tt>).
     */
    byte get(int index);

	/**
     * Replaces the value at the specified position in this list with the
     * specified value (optional operation).
     *
     * @param index index of value to replace.
     * @param value value to be stored at the specified position.
     * @return The value previously at the specified position. 
     *
     * @exception IndexOutOfBoundsException if the index is out of range (<tt>index
     * < 0 || index >= size()</tt>).
     * @exception UnsupportedOperationException if the <tt>set</tt> method is not
     *           supported by this list.
     */
    byte set(int index, byte value);

    /**
     * Inserts the specified value at the specified position in this list (optional operation).
     * Shifts the value currently at that position (if any) and any
     * subsequent values to the right (adds one to their indices). 
     *
     * @param index index at which the specified value is to be inserted.
     * @param value value to be inserted.
     *
     * @exception IndexOutOfBoundsException if the index is out of range (<tt>index
     * < 0 || index > size()</tt>).
     * @exception UnsupportedOperationException if the <tt>add</tt> method is not
     *		  supported by this list.
     */
    void add(int index, byte value);

    /**
     * Removes the value at the specified position in this list (optional operation).
     * Shifts any subsequent values to the left (subtracts one from their
     * indices).  Returns the value that was removed from the list.<p>
     *
     * @param index the index of the value to remove.
     * @return the value previously at the specified position in this list.
     *
     * @exception IndexOutOfBoundsException if the index is out of range (<tt>index
     * < 0 || index >= size()</tt>).
     * @exception UnsupportedOperationException if the <tt>remove</tt> method is not
     * supported by this list.
     */
    byte remove(int index);

 
    // Search Operations
    
    /**
     * Returns the index in this list of the first occurrence of the
     * specified value, or -1 if this list does not contain this
     * value.<p>
     *
     * @param value value to search for.
     * @return the index in this list of the first occurrence of the
     * specified value, or -1 if this list does not contain this
     * value.
     */
    int indexOf(byte value);

    /**
     * Returns the index in this list of the last occurrence of the
     * specified value, or -1 if this list does not contain this
     * value.<p>
     *
     * @param value value to search for.
     * @return the index in this list of the last occurrence of the
     * specified value, or -1 if this list does not contain this
     * value.
     */
    int lastIndexOf(byte value);


	// List Iteration
	
    /**
     * Returns a {@link XByteListIterator} that allows traversal in both
     * forward and reverse direction and modifications (optional).
     *
     * @return an iterator of the values in this list in proper sequence
     */
    XByteListIterator listIterator();

    /**
     * Returns a <tt>ListIterator</tt> of the values in this list
     * @param index the index of the first use of the <tt>ListIterator.next()</tt> method.
     *
     * @return an iterator of the values in this list
     * (in proper sequence), starting at the specified position in the list.
     *
     * @exception IndexOutOfBoundsException if the specified index is out of
     * 		  range (<tt>index < 0 || index > size()</tt>).
     */
    XByteListIterator listIterator(int index);


	// View
    
    /**
     * Returns a view of the portion of this list between the specified
     * <tt>fromIndex</tt>, inclusive, and <tt>toIndex</tt>, exclusive.  (If
     * <tt>fromIndex</tt> and <tt>toIndex</tt> are equal, the returned
     * list is empty.)  The returned list is backed by this list, so 
     * non-structural changes in the returned list are reflected 
     * in this list, and vice-versa. The returned list supports all of the 
     * optional list operations supported by this list.<p>
     * 
     * Structural changes where the size of the underlying list changes 
     * (as a consequence of changing the size of the view you get thru 
     * {@link XByteCollection#add(byte)} or {@link XByteCollection#remove(byte)} and other methods that 
     * add or remove values) are not recommended.
     *
     *
     * @param fromIndex low endpoint (inclusive) of the subList.
     * @param toIndex high endpoint (exclusive) of the subList.
     * @return a view of the specified range within this list.
     * @exception IndexOutOfBoundsException for an illegal endpoint index value 
     *            (<tt>fromIndex &lt; 0 || toIndex &gt; size ||
     *            fromIndex &gt; toIndex</tt>).
     */
    XByteList subList(int fromIndex, int toIndex);
}
