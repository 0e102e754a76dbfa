package com.prilavia.lang;

/**
 * Interface for primitive Char sets.
 */
public interface XCharSet extends XCharCollection {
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
    boolean add(char value);
    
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
    boolean addAll(XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#retainAll(com.prilavia.lang.XCharCollection)
     */
    boolean retainAll(XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#removeAll(com.prilavia.lang.XCharCollection)
     */
    boolean removeAll(XCharCollection values);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#clear()
     */
    void clear();
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#equals(java.lang.Object)
     */
    boolean equals(Object obj);
    
    /*
     * (non-Javadoc)
     * @see com.prilavia.lang.XCharCollection#hashCode()
     */
    int hashCode();    
}
