package com.prilavia.lang;

/**
 * Class XByteSet defines a set of primitive byte values.
 * 
 */
public interface XByteSet extends XByteCollection {
    // Query Operations

    /**
     * Returns the number of values in this set. 
     *
     * @return the number of values in this set.
     */
    @Override
    int size();

    /** 
     * Returns <code>true</code> if this set contains no values.
     *
     * @return <code>true</code> if this set contains no values.
     */
    @Override
    boolean isEmpty();

    /**
     * Returns <code>true</code> if this set contains the specified value.<p>
     *
     * More formally, returns <code>true</code> if and only if this set contains
     * a value <code>e</code> such that
     * <code>value == e</code>.
     *
     * @param value element whose presence in this set is to be tested.
     * @return <code>true</code> if this set contains the specified value.
     */
    @Override
    boolean contains(byte value);

    /**
     * Returns an iterator providing access to the values
     * of this set in the order they are encountered.
     *
     * @return an iterator providing access to the values
     * of this set 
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

    /****************************************************************************/
    /******** Modification Operations *******************************************/
    /****************************************************************************/
    /**
     * Add a value to the collection (optional operation).
     *
     * @param value value to add to the collection.
     * @return <code>true</code> if collection changes.
     */
    @Override
    boolean add(byte value);

    /**
     * Removes the specified element from this
     * collection if it is present (optional operation).  More formally,
     * removes a value <code>e</code> such that 
     * <code>value == e</code>, if the
     * collection contains the specified element.  Returns <code>true</code> if
     * the collection contained the specified value (or equivalently,
     * if the collection changed as a result of the call).  (The collection
     * will not contain the specified value once the call returns.)  
     *
     * @param value element to be removed from this collection, if present.
     * @return <code>true</code> if the collection contained the specified value.
     */
    @Override
    boolean remove(byte value);

    /****************************************************************************/
    /******** Bulk Operations ***************************************************/
    /****************************************************************************/
    /**
     * Returns <code>true</code> if this collection contains all of the values
     * of the specified collection.<p>
     *
     * This implementation iterates over the specified collection, checking 
     * each element returned by the iterator in turn to see if it is contained
     * in this collection.  If all values are so contained
     * <code>true</code> is returned, otherwise <code>false</code><p>
     *
     * @param values values to be checked for containment in this collection.
     * @return <code>true</code> if this collection contains all of the values
     * of the specified collection.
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
     * Retains only those values in this collection that are contained in the
     * specified collection (optional operation).  In other words, removes from
     * this collection all of its values that are not contained in the
     * specified collection.
     *
     * @param values elements to be retained in this collection.
     * @return <code>true</code> if this collection changed as a result of the call.
     */
    @Override
    boolean retainAll(XByteCollection values);

    /**
     * Removes from this collection the values that are contained
     * in the specified collection (optional operation).
     *
     * @param values values to be removed from this collection.
     * @return <code>true</code> if this collection changed as a result of the
     * call.
     *
     * @see #remove(byte)
     * @see #contains(byte)
     */
    @Override
    boolean removeAll(XByteCollection values);

    /**
     * Removes all of the elements from this collection (optional operation).
     * The collection will be empty after this call returns.
     */
    @Override
    void clear();

    /****************************************************************************/
    /******** Comparison and hashing ********************************************/
    /****************************************************************************/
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
}
