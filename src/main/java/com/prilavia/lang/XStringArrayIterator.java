/*
 * Walks a String array, or a slice of it, through the XArrayIterator base, and adds ways to read
 * each element's length or copy it into an XString or raw memory.
 */
package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

public class XStringArrayIterator extends XArrayIterator<String> implements XStringIterator {

    public XStringArrayIterator(String[] array) {
        super(array);
    }

    public XStringArrayIterator(String[] array, int offset, int length) {
        super(array, offset, length);
    }

    @Override
    public final int nextLength(boolean advance) {
        String val = next(advance);
        return val == null ? 0 : val.length();
    }

    @Override
    public final int nextLength() {
        return nextLength(true);
    }

    @Override
    public final short nextInto(XString to) {
        String val = next();
        to.setFrom(val);
        // Casting to short turns lengths above 32767 into negative values.
        return (short) val.length();
    }

    @Override
    public final short nextInto(long addr, int offset) {
        return (short) IOBuffer.putUTF8CharSequence(addr, offset, next());
    }
}
