package com.prilavia.lang;

/**
 * Defines an interface for adapting int values to and from types in other collections.
 * 
 * @param <T>
 *            The object type to which primitive int values are to be adapted.
 */
public interface XIntAdapter<T> {

    /**
     * Verifies if this adapter can adapt the specified value.
     * 
     * @param value
     *            The value to test for adaptation.
     * @return <code>true</code> if this adapter can adapt the specified value, <code>false</code> otherwise.
     */
    boolean canAdaptFrom(int value);

    /**
     * Creates a new object of type <code>T</code> from the specified value.
     * 
     * @param value
     *            The value to be adapted.
     * @return The adapted value.
     */
    T adaptFrom(int value);

    /**
     * Adapts the specified object into a primitive int value.
     * 
     * @param value
     *            The object to adapt.
     * @return the adapted value.
     */
    int adaptTo(T value);

    /**
     * Creates an array of appropriate type for adaption for collection classes.
     * <p>
     * Null is returned if the values cannot be adapted to arrays.
     * 
     * @param length
     *            The length of the array.
     * @return The newly created empty array.
     */
    T[] newArray(int length);
}
