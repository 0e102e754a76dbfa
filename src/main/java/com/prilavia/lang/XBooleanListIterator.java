package com.prilavia.lang;

/**
 * The interface for a boolean list iterator
 */
public interface XBooleanListIterator extends XBooleanIterator
{
    /**
     * @see Iterator#hasNext()
     */
    public boolean hasNext();

    /**
     * @see Iterator#next()
     */
    public boolean next();

    /**
     * @see ListIterator#hasPrevious()
     */
    public boolean hasPrevious();

    /**
     * @see ListIterator#previous()
     */
    public boolean previous();

    /**
     * @see ListIterator#nextIndex()
     */
    public int nextIndex();

    /**
     * @see ListIterator#previousIndex()
     */
    public int previousIndex();

    /**
     * @see ListIterator#remove()
     */
    public void remove();

    /**
     * @see ListIterator#set(Object)
     */
    public void set(boolean v);

    /**
     * @see ListIterator#add(Object)
     */
    public void add(boolean v);
}
