package com.prilavia.lang;

/**
 * The XIntSet interface is a specialized subclass of the {@link XIntCollection} interface to
 * support sets of integer values. Sets differ from lists in that their values are unique (use a
 * {@link XIntList} for duplicate values) and they do not support ordered based insertion or
 * retrieval of values.
 *
 * @see XIntList
 * @see XIntCollection
 * @see XSet
 */
public interface XIntSet extends XIntCollection {

    /**
     * @see Set#size()
     */
    @Override	
	public int size();
    
    /**
     * @see Set#isEmpty()
     */
    @Override
    public boolean isEmpty();

    /**
     * @see Set#contains(Object)
     */
    @Override    
    public boolean contains(int value);
    
    /**
     * @see Set#iterator()
     */
    @Override
	public XIntIterator iterator();
    
    /**
     * @see Set#toArray()
     */
    @Override    
    public int[] toArray();
    
    /**
     * @see Set#toArray(Object[])
     */
    @Override    
    public int[] toArray(int[] array);
    
    /**
     * @see Set#add(Object)
     */
    @Override
    public boolean add(int value);

    /**
     * @see Set#remove(Object)
     */
    @Override    
    public boolean remove(int value);

    /**
     * @see Set#containsAll(Collection)
     */
    @Override    
    public boolean containsAll(XIntCollection values);

    /**
     * @see Set#addAll(Collection)
     */
    @Override    
    public boolean addAll(XIntCollection values);

    
    /**
     * @see Set#removeAll(Collection)
     */
    @Override    
    public boolean removeAll(XIntCollection values);
    
    /**
     * @see Set#retainAll(Collection)
     */
    @Override    
    public boolean retainAll(XIntCollection values);

    /**
     * @see Set#clear()
     */
    @Override    
    public void clear();

    /**
     * @see Set#equals(Object)
     */
    @Override        
    public boolean equals(Object obj);

    /**
     * @see Set#hashCode()
     */
    @Override        
    public int hashCode();
}
