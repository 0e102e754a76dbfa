package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

/**
 * IOBuffer based (native memory) mutable or immutable string. The characters are held in an
 * IOBuffer as UTF-8 bytes, with an explicit length attribute (a length of -1 holds null). Single
 * byte (ASCII) characters copied in with {@link #setFrom(long, int, int)} read back unchanged.<br>
 * <br>
 * An immutable string rejects {@link #setValue(String)}; the factories, the pool and the
 * deserializers still fill it through initialize, initializeFrom, setFrom and clear.
 */
public class XString {

    /** Whether or not setValue is allowed */
    private boolean _mutable;

    /** The buffer holding the characters */
    private IOBuffer _buffer;

    /** Length of the string in bytes, -1 for null */
    private int _length;

    /**
     * Creates an empty string
     * 
     * @param mutable - Whether or not the string can be changed with setValue
     * @param initialCapacity - The initial capacity in bytes
     */
    protected XString(final boolean mutable, final short initialCapacity) {
        _mutable = mutable;
        // _length starts at 0, so a new string reads back as empty, not null.
        _buffer = IOBuffer.create(initialCapacity);
    }

    /**
     * Creates an immutable string holding the given value
     * 
     * @param value - The value
     * 
     * @return The new string
     */
    public static XString create(final String value) {
        // Capacity 0 is enough: initialize takes the buffer ensureCapacity returns, sized for the
        // value.
        final XString rc = new XString(false, (short)0);
        rc.initialize(value);
        return rc;
    }

    /**
     * Creates an empty string
     * 
     * @param initialCapacity - The initial capacity in bytes
     * @param mutable - Whether or not the string can be changed with setValue
     * 
     * @return The new string
     */
    public static XString create(final int initialCapacity, final boolean mutable) {
        // The capacity is narrowed to a short, so only 0..32767 keep their value.
        return new XString(mutable, (short)initialCapacity);
    }

    /**
     * Returns the value of the string
     * 
     * @return The value, or null if null was set
     */
    public final String getValue() {
        // -1 marks null; a length of 0 gives the empty string.
        if (_length < 0) {
            return null;
        }
        // Only the first _length bytes are decoded; bytes past them may be left from a longer
        // earlier value.
        return IOBuffer.getUTF8CharSequence(_buffer.getNativeAddress(), 0, _length);
    }

    /**
     * Sets the value of a mutable string
     * 
     * @param value - The value (may be null)
     * 
     * @return This string (for chaining)
     * 
     * @throws UnsupportedOperationException if the string is immutable
     */
    public final XString setValue(final String value) {
        // Only this method checks the flag; setFrom, initialize, initializeFrom and clear change
        // the value of an immutable string too.
        if (!_mutable) {
            throw new UnsupportedOperationException("Unmodifiable");
        }
        return initialize(value);
    }

    /**
     * Sets the value, whether the string is mutable or not
     * 
     * @param value - The value (may be null)
     * 
     * @return This string (for chaining)
     */
    public final XString setFrom(final String value) {
        return initialize(value);
    }

    /**
     * Copies the value from native memory, one byte per character, whether the string is mutable
     * or not
     * 
     * @param addr - The memory address
     * @param offset - The memory offset
     * @param len - The number of characters
     * 
     * @return This string (for chaining)
     */
    public final XString setFrom(final long addr, final int offset, final int len) {
        // Keep the returned buffer, which may be a new one, before writing at offset 0. len counts
        // bytes, and getValue decodes them as UTF-8.
        _buffer = IOBuffer.ensureCapacity(_buffer, len, false);
        _buffer.putFrom(0, addr, offset, len);
        _length = len;
        return this;
    }

    /**
     * Initializes the value, whether the string is mutable or not
     * 
     * @param value - The value (may be null)
     * 
     * @return This string (for chaining)
     */
    public final XString initialize(final String value) {
        if (value == null) {
            // Only the length changes; the old bytes stay in the buffer.
            _length = -1;
        } else {
            // UTF-8 byte count, not char count: "héllo" is 5 chars but 6 bytes.
            final int len = IOBuffer.calculateUTF8Length(value);
            _buffer = IOBuffer.ensureCapacity(_buffer, len, false);
            // Takes the address after ensureCapacity, because the buffer may have been replaced.
            IOBuffer.putUTF8CharSequence(_buffer.getNativeAddress(), 0, value);
            _length = len;
        }
        return this;
    }

    /**
     * Initializes the value from another string, whether this string is mutable or not
     * 
     * @param value - The string to copy
     * 
     * @return This string (for chaining)
     */
    public final XString initializeFrom(final XString value) {
        // A null source is copied as null rather than as a copy of -1 bytes.
        if (value._length < 0) {
            _length = -1;
            return this;
        }
        // Copies raw UTF-8 bytes, so multi-byte characters survive here, unlike ASCII-only setFrom
        // input.
        return setFrom(value._buffer.getNativeAddress(), 0, value._length);
    }

    /**
     * Sets whether or not the string can be changed with setValue
     * 
     * @param mutable - The mutable flag
     * 
     * @return This string (for chaining)
     */
    public final XString setMutable(final boolean mutable) {
        _mutable = mutable;
        return this;
    }

    /**
     * Empties the string, whether it is mutable or not
     * 
     * @param wipe - Whether or not to zero the bytes of the old value as well
     * 
     * @return This string (for chaining)
     */
    public final XString clear(final boolean wipe) {
        // Skips null (-1) and empty strings, which hold no bytes to wipe.
        if (wipe && _length > 0) {
            IOBuffer.wipe(_buffer.getNativeAddress(), 0, _length);
        }
        // A null string becomes empty too, so getValue then returns "" instead of null.
        _length = 0;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(getValue());
    }
}
