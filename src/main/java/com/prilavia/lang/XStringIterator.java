package com.prilavia.lang;

/**
 * The base XStringIterator interface. XStringIterator must iterate over serialized strings
 * (i.e. strings with a length attribute). XStringIterator adds a more efficient nextLength()
 * method so that the string length itself can be obtained.
 * 
 */
public interface XStringIterator extends XIterator<String> {
    /**
     * Fetches the next element length, optionally advancing the iterator past the element
     * 
     * @param advance - Whether to move to the next element
     * 
     * @return The length of the next element
     */
    int nextLength(boolean advance);

    /**
     * Fetches the next element length and advances the iterator past the element
     * 
     * @return The length of the next element
     */
    int nextLength();

    /**
     * Copies the next element into the provided XString and advances the iterator
     * 
     * @param to - The XString to set the value into
     * 
     * @return The length of the next element
     */
    short nextInto(final XString to);

    /**
     * Copies the next element into native memory and advances the iterator
     * 
     * @param to - The address to set the value into
     * @param offset - The offset to the address
     * 
     * @return The length of the next element
     */
    short nextInto(final long to, final int offset);
}
