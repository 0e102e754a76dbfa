/*
 * Looks up a charset by name and returns a new encoder or decoder for it. The JDK's name errors
 * are turned into IllegalArgumentException with a message naming the charset. Each call returns a
 * fresh object, so callers do not share its mutable state.
 */
package com.prilavia.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * This class provides a centralized mechanism for obtaining commonly used character set encoders and decoders.
 *
 */
public final class UtlCharset {
    /**
     * An illegal name and an unknown charset get different messages. The original exception is not
     * attached as a cause, and a null name is rejected by Charset.forName before either catch
     * applies.
     */
    public static CharsetEncoder getEncoder(String charsetName) {
        try {
            Charset charset = Charset.forName(charsetName);
            return charset.newEncoder();
        }
        catch(IllegalCharsetNameException e) {
            throw new IllegalArgumentException("Invalid charset name [" + charsetName + "]");
        }
        catch(UnsupportedCharsetException e) {
            throw new IllegalArgumentException("Charset [" + charsetName + "] is not supported");
        }
    }

    /**
     * Same lookup and error mapping as getEncoder, but it returns a new decoder.
     */
    public static CharsetDecoder getDecoder(String charsetName) {
        try {
            Charset charset = Charset.forName(charsetName);
            return charset.newDecoder();
        }
        catch(IllegalCharsetNameException e) {
            throw new IllegalArgumentException("Invalid charset name [" + charsetName + "]");
        }
        catch(UnsupportedCharsetException e) {
            throw new IllegalArgumentException("Charset [" + charsetName + "] is not supported");
        }
    }

}
