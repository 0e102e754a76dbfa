package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/**
 * IOBuffer based (native memory) mutable string deserializer. XStringDeserializer provides a mutable,
 * type safe, deserializer (over an IOBuffer region) for strings that are serialized. Iteration
 * treats each byte as a single character.<br>
 * <br>
 * 
 * Note that unlike the {@link XString} or {@link XPooledString} classes,
 * XStringDeserializer does not include an explicit length attribute as mem region maintains the
 * length of the string. Note also that the XStringDeserializer is mutable as a class but the
 * underlying content is immutable and is "owned" by the mem region.
 */
public final class XStringDeserializer implements XCharIterator {

    /** Region address */
    private long _addr;

    /** Region offset */
    private int _offset;

    /** Length of string */
    private int _len;

    /** Current read index */
    private int _index;

    /**
     * Creates an XStringDeserializer for iteration
     * 
     * @return The newly created XStringDeserializer
     */
    public final static XStringDeserializer create() {
        return new XStringDeserializer();
    }

    /**
     * Creates an XStringDeserializer for iteration
     */
    private XStringDeserializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasNext() {
        return _index < _len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final char next() {
        // Reaching the end throws instead of returning a sentinel, so callers should check
        // hasNext() first. The index never passes _len, because it moves only one step at a time
        // from 0.
        if (_index == _len) {
            throw new NoSuchElementException("no more elements");
        }
        // Each byte is widened to one char, so multi-byte UTF-8 content iterates as separate
        // chars. The read index advances only after the bounds check above has passed.
        return (char)(IOBuffer.getByte(_addr, _offset + (_index++)) & 0xFF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XCharIterator toFirst() {
        _index = 0;
        return this;
    }

    /**
     * Initialized the IOBuffer region and length
     * 
     * @param addr - The memory address
     * @param offset - The memory offset
     * @param len - The memory serialized length of the string
     */
    public final XStringDeserializer init(final long addr, final int offset, final int len) {
        // No bounds or null-address check is made here, and the read index is not reset. Call
        // toFirst() or iterator() before iterating a re-initialized region.
        _addr = addr;
        _offset = offset;
        _len = len;
        return this;
    }

    /**
     * Indicates whether or not the XStringDeserializer has been properly initialized
     * 
     * @return true if the XStringDeserializer has been properly initialized false otherwise
     */
    public final boolean isInitialized() {
        // A zero address counts as uninitialized, so init(0, ...) leaves every guarded method
        // throwing IllegalStateException.
        return _addr != 0;
    }

    /**
     * Returns the length of the serialized state
     * 
     * @return The length
     */
    public final int serializedLength() {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        return _len;
    }

    /**
     * Gets the XStringDeserializer value into the provided byte array (at the provided offset)
     * 
     * @param val - The byte array
     * @param offset - The offset to copy to
     * 
     * @return The total number of bytes copied
     */
    public final int getTo(final byte[] val, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        IOBuffer.getTo(_addr, _offset, val, offset, _len);
        return _len;
    }

    /**
     * Gets the XStringDeserializer value into the provided native memory (at the provided offset)
     * 
     * @param addr - The destination memory address
     * @param offset - The offset to copy to
     * 
     * @return The total number of bytes copied
     */
    public final int getTo(final long addr, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        IOBuffer.copy(_addr, _offset, addr, offset, _len);
        return _len;
    }

    /**
     * Gets the XStringDeserializer value into the provided iobuffer (at the provided offset)
     * 
     * @param val - The iobuffer
     * @param offset - The offset to copy to
     * 
     * @return The total number of bytes copied
     */
    public final int getTo(final IOBuffer val, final int offset) {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        val.putFrom(offset, _addr, _offset, _len);
        return _len;
    }

    /**
     * Materializes the XStringDeserializer value into the provided (mutable or immutable) XString
     * 
     * @param val - The XString to materialized the XStringDeserializer into
     * 
     * @return The total number of bytes copied
     */
    public final int getTo(final XString val) {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        // The XString copies or points at the region according to its own setFrom; this class
        // keeps no reference to it.
        val.setFrom(_addr, _offset, _len);
        return _len;
    }

    /**
     * Converts to a String
     * 
     * @return The String
     */
    public final String toASCIIString() {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        return IOBuffer.getASCIICharSequence(_addr, _offset, _len);
    }

    /**
     * Converts to a String
     * 
     * @return The String
     */
    public final String toUTF8String() {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        return IOBuffer.getUTF8CharSequence(_addr, _offset, _len);
    }

    /**
     * Returns an iterator with which to iterate over the elements in this XStringDeserializer
     * instance
     * 
     * @return an iterator with which to iterate over the elements in this XStringDeserializer
     *         instance
     */
    public final XCharIterator iterator() {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        // The same object is returned, rewound to 0, so two iterators from one instance share a
        // single read position.
        return toFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(final Object object) {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        if (object == null) {
            return false;
        } else if (object instanceof XStringDeserializer) {
            final XStringDeserializer other = (XStringDeserializer)object;
            if (other.isInitialized()) {
                if (other._len == _len) {
                    for (int i = 0; i < _len; i++) {
                        // Bytes are compared pairwise over _len. Two regions of equal length are
                        // equal only if every byte matches, and an empty pair is always equal.
                        if (IOBuffer.getASCIIChar(_addr, _offset + i) != IOBuffer.getASCIIChar(
                                                                                               other._addr,
                                                                                               other._offset
                                                                                                       + i))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }
        } else if (object instanceof CharSequence) {
            final CharSequence other = (CharSequence)object;
            if (other.length() == _len) {
                for (int i = 0; i < _len; i++) {
                    if (IOBuffer.getASCIIChar(_addr, _offset + i) != other.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        // An uninitialized XStringDeserializer, or one of a different length, is never equal, even
        // though this instance must itself be initialized.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        if (!isInitialized()) {
            throw new IllegalStateException("not initialized");
        }
        // The hash is 31-based over signed byte values, for example the bytes 'a','b' give (31 +
        // 97) * 31 + 98 = 4066. The empty string maps to 0, not 1.
        if (_len == 0) {
            return 0;
        } else {
            int h = 1;
            for (int i = 0; i < _len; i++) {
                h = 31 * h + IOBuffer.getByte(_addr, _offset + i);
            }
            return h;
        }
    }

}
