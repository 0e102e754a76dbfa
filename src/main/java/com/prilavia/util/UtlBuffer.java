/*
 * Moves bytes between NIO byte buffers, byte arrays and other primitive arrays, picking a path for
 * each call: Unsafe raw-memory copies, JNI native copies, or a pure NIO fallback that works on
 * duplicates. It also zeroes buffer ranges, wraps a buffer as an input or output stream, renders
 * and parses hex dumps, packs longs into byte arrays, and frees direct buffers. Three static
 * initializers run in textual order: the first obtains Unsafe and caches array base offsets and a
 * page of zeros, the second tries to load the native kernel, and the third obtains Unsafe again
 * for freeing buffers. Each copy validates nulls, negative values and bounds against capacity, not
 * limit, before it dispatches, and it tests USE_UNSAFE before USE_NATIVE.
 */
package com.prilavia.util;

import com.prilavia.NativeKernel;
import com.prilavia.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import sun.misc.Unsafe;
import sun.nio.ch.DirectBuffer;

/**
 * Helper facility for buffer management
 */
@SuppressWarnings ("restriction")
public final class UtlBuffer {

	// Set to true only when the Unsafe instance was obtained, so it depends both on the config
	// switch, which defaults to true, and on the reflective lookup succeeding.
	private static boolean USE_UNSAFE;

	// Holds null when Unsafe is unavailable. The public copy methods enter their Unsafe paths only
	// after they check USE_UNSAFE, so they never call through this field while it is null.
	private static Unsafe UNSAFE;
	// Base offsets of element 0 for each primitive array type, as Unsafe reports them. An element
	// address is the base plus the index times the element size: byte index 5 is BYTES_OFFSET + 5,
	// and int index 3 is INTS_OFFSET + 12. Each is -1 when Unsafe is unavailable.
	private static int BYTES_OFFSET;
	private static int CHARS_OFFSET;
	private static int SHORTS_OFFSET;
	private static int INTS_OFFSET;
	private static int LONGS_OFFSET;
	private static int FLOATS_OFFSET;
	private static int DOUBLES_OFFSET;
	// Direct buffer one memory page long. It is never written after allocation, and allocateDirect
	// zero-fills its contents, so wipe uses it as a source of zero bytes. Its size and raw address
	// are cached in the next two fields so that each wipe avoids the lookups.
	private static ByteBuffer CLEAR_BUFFER;
	private static int CLEAR_BUFFER_SIZE;
	private static long CLEAR_BUFFER_ADDRESS;
	static {
		// The config key turns the Unsafe path off without touching code, and the default of true
		// enables it.
		boolean enableUnsafe = Config.getValue("nv.buffermanagement.useunsafe", true);
		Field theUnsafe = null;
		Unsafe unsafeObject = null;
		try {
			if(enableUnsafe) {
				// Reads the private static singleton field through reflection. Any failure, such
				// as a missing class or denied access, is caught as a Throwable below, so
				// unsafeObject stays null, class loading still succeeds, and the copies fall back
				// to the native or NIO paths.
				theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
				theUnsafe.setAccessible(true);
				unsafeObject = (Unsafe)theUnsafe.get(null);
			}
		}
		catch(Throwable thrown) {
			System.err.println("Error loading unsafe: "+thrown.getMessage());
			// A one-line message always goes to stderr, but the full stack trace is printed only
			// when the native config trace flag is set.
			if(Config.getValue("nv.native.configtrace", false)) {
				thrown.printStackTrace();
			}
		}
		if(unsafeObject != null) {
			UNSAFE = unsafeObject;
			// The offsets are computed once here so the hot copy paths only add to them.
			BYTES_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
			CHARS_OFFSET = UNSAFE.arrayBaseOffset(char[].class);
			SHORTS_OFFSET = UNSAFE.arrayBaseOffset(short[].class);
			INTS_OFFSET = UNSAFE.arrayBaseOffset(int[].class);
			LONGS_OFFSET = UNSAFE.arrayBaseOffset(long[].class);
			FLOATS_OFFSET = UNSAFE.arrayBaseOffset(float[].class);
			DOUBLES_OFFSET = UNSAFE.arrayBaseOffset(double[].class);
			// Sized to the platform page so wipe can clear large ranges in page-sized chunks. With
			// a 4096-byte page, a 10000-byte wipe takes three copies.
			CLEAR_BUFFER = ByteBuffer.allocateDirect(UNSAFE.pageSize());
			CLEAR_BUFFER_SIZE = CLEAR_BUFFER.capacity();
			// The raw address comes from the JDK-internal DirectBuffer interface, which direct
			// ByteBuffers implement.
			CLEAR_BUFFER_ADDRESS = ((DirectBuffer)CLEAR_BUFFER).address();
			USE_UNSAFE = true;
		}
		else {
			// The -1 values are sentinels only. Every reader of these fields sits behind
			// USE_UNSAFE, which is false in this branch.
			UNSAFE = null;
			BYTES_OFFSET = -1;
			CHARS_OFFSET = -1;
			SHORTS_OFFSET = -1;
			INTS_OFFSET = -1;
			LONGS_OFFSET = -1;
			FLOATS_OFFSET = -1;
			DOUBLES_OFFSET = -1;
			CLEAR_BUFFER = null;
			CLEAR_BUFFER_SIZE = -1;
			CLEAR_BUFFER_ADDRESS = -1;
			USE_UNSAFE = false;
		}
	}

	// Compared with == against buffer.order(). ByteOrder has exactly two shared instances, so
	// identity comparison is sufficient.
	private static final ByteOrder nativeOrder = ByteOrder.nativeOrder();

	private static final boolean USE_NATIVE;
	static {
		// Any failure to load or initialize the native kernel, including an UnsatisfiedLinkError,
		// is swallowed, and the flag stays false.
		boolean nativeKernelLoaded = false;
		try {
			NativeKernel.initialize();
			nativeKernelLoaded = true;
		}
		catch (Throwable t) {
		}
		// The native path needs both a successful kernel load and an opt-in config flag that
		// defaults to false. It is therefore off unless explicitly enabled.
		USE_NATIVE = nativeKernelLoaded && Config.getValue("nv.buffermanagement.usenative", false);
	}
	
	/**
	 * Checks whether native buffermanagement is enabled for this JVM 
	 * @return true if native kernel is used for buffer managed... (default false)
	 */
	public static final boolean isNativeBufferManagementEnabled() {
		// Fixed for the life of the JVM because it is computed once in the static initializer.
		return USE_NATIVE;
	}

	/**
	 * Checks whether unsafe buffermanagement is enabled for this JVM 
	 * @return true if unsafe is used for buffer managed... (default true)
	 */
	public static final boolean isUnsafeBufferManagementEnabled() {
		// Fixed at class initialization. It is false whenever the config switch is off or the
		// reflective lookup failed.
		return USE_UNSAFE;
	}

	// JNI entry points. For a ByteBuffer argument the offset is a byte offset from the start of
	// capacity. For a typed array the offset and len are counted in elements, so callers pass
	// numChars, numInts and similar counts unchanged. A heap byte buffer is passed as its backing
	// array with arrayOffset already added.
	private final static native void nativeWipe(ByteBuffer buffer, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(char[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, char[] dest, int destOffset, int len);
	private final static native void nativeCopy(char[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, char[] dest, int destOffset, int len);
	private final static native void nativeCopy(short[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, short[] dest, int destOffset, int len);
	private final static native void nativeCopy(short[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, short[] dest, int destOffset, int len);
	private final static native void nativeCopy(int[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, int[] dest, int destOffset, int len);
	private final static native void nativeCopy(int[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, int[] dest, int destOffset, int len);
	private final static native void nativeCopy(float[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, float[] dest, int destOffset, int len);
	private final static native void nativeCopy(float[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, float[] dest, int destOffset, int len);
	private final static native void nativeCopy(long[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, long[] dest, int destOffset, int len);
	private final static native void nativeCopy(long[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, long[] dest, int destOffset, int len);
	private final static native void nativeCopy(double[] src, int srcOffset, ByteBuffer dest, int destOffset, int len);
	private final static native void nativeCopy(ByteBuffer src, int srcOffset, double[] dest, int destOffset, int len);
	private final static native void nativeCopy(double[] src, int srcOffset, byte[] dest, int destOffset, int len);
	private final static native void nativeCopy(byte[] src, int srcOffset, double[] dest, int destOffset, int len);

	// Copies from a raw source address into a buffer. Only the destination range is checked
	// against capacity; the caller must make sure srcAddress + srcOffset + lenToCopy stays inside
	// the source memory.
	private final static void copyFromNative(long srcAddress, int srcOffset, ByteBuffer destBuffer, int destOffset, int lenToCopy) {
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || lenToCopy < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+lenToCopy+") must be >= 0");			
		}
		if(destOffset + lenToCopy > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+lenToCopy+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}

		// A direct destination is addressed by its base address plus destOffset. A heap
		// destination is addressed inside its backing array at BYTES_OFFSET + arrayOffset +
		// destOffset, so for a slice with arrayOffset 16 and destOffset 4, the copy starts at
		// array element 20.
		if(destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcAddress + srcOffset, destAddress + destOffset, lenToCopy);				
		}
		else {
			// array() throws ReadOnlyBufferException for a read-only heap buffer, so this path
			// cannot write into one.
			byte[] array = destBuffer.array();				
			UNSAFE.copyMemory(null, srcAddress + srcOffset, array, BYTES_OFFSET + destBuffer.arrayOffset() + destOffset, lenToCopy);
		}
	}

	// Mirror of copyFromNative: copies from a buffer into raw memory at destAddress + destOffset.
	// Only the source range is checked against capacity, so the destination memory must be large
	// enough for lenToCopy bytes.
	private final static void copyToNative(ByteBuffer srcBuffer, int srcOffset, long destAddress, int destOffset, int lenToCopy) {
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(srcOffset + lenToCopy > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+lenToCopy+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(srcOffset < 0 || destOffset < 0 || lenToCopy < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+lenToCopy+") must be >= 0");			
		}				
		if(srcBuffer.isDirect()) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(srcAddress + srcOffset, destAddress + destOffset, lenToCopy);				
		}
		else {
			byte[] array = srcBuffer.array();				
			// A heap source is read from its backing array at BYTES_OFFSET + srcOffset.
			UNSAFE.copyMemory(array, BYTES_OFFSET + srcOffset, null, destAddress + destOffset, lenToCopy);				
		}
	}
	
	// Returns a new buffer of the same kind, direct or heap, and the same capacity. It copies
	// every byte from 0 to capacity, whatever the current position and limit. The clone gets
	// orig's position and limit but keeps the default big-endian order, whatever order orig has.
	public final static ByteBuffer clone(ByteBuffer orig){
		ByteBuffer clone = orig.isDirect() ? ByteBuffer.allocateDirect(orig.capacity()) : ByteBuffer.allocate(orig.capacity());
		int pos = orig.position();
		int limit = orig.limit();
		// Widening orig to its whole capacity makes put copy all capacity bytes. The cast is
		// needed because position(int) and limit(int) are declared to return Buffer. After the
		// put, the clone's position equals its capacity.
		clone.put((ByteBuffer)orig.position(0).limit(orig.capacity()));
		// orig's position and limit are restored so the caller sees no change, and the clone is
		// given the same window.
		orig.position(pos).limit(limit);
		clone.position(pos).limit(limit);		
		return clone;
	}
	
	// Reads the base address through the JDK-internal DirectBuffer interface. A heap buffer fails
	// the cast and is reported as an IllegalArgumentException. A direct buffer that does not
	// implement the interface is reported as unsupported, with the cast failure as the cause.
	public static final long getNativeBufferAddress(ByteBuffer directBuffer) {
		try {
			return ((DirectBuffer)directBuffer).address();
		}
		catch (ClassCastException cce) {
			if(!directBuffer.isDirect()) {
				throw new IllegalArgumentException("Can only return native address for a direct byte buffer");
			}
			throw new UnsupportedOperationException("Unable to determine the address of the buffer on this JVM",cce);
		}
	}
	
	/**
	 * Copies between two NIO byte buffers (ignoring there positions and limits), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param lenToCopy
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, ByteBuffer destBuffer, int destOffset, int lenToCopy) {

		// Checks run before any data moves, so a rejected call leaves both buffers unchanged. The
		// same-buffer check compares identity only.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcBuffer == destBuffer) {
			throw new IllegalArgumentException("source and dest buffers cannot be the same");
		}
		if(srcOffset < 0 || destOffset < 0 || lenToCopy < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+lenToCopy+") must be >= 0");			
		}				
		// Bounds are checked against capacity rather than limit, because offsets here are absolute
		// from the start of the buffer. For example, srcOffset 10 and length 6 need a source
		// capacity of at least 16.
		if(srcOffset + lenToCopy > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+lenToCopy+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + lenToCopy > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+lenToCopy+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}
		// Two heap buffers use System.arraycopy whatever the flags, unless the source is read-only.
		// arrayOffset is added because a sliced heap buffer may start partway into its backing array.
		if(srcBuffer.hasArray() && !destBuffer.isDirect()) {
			// easy case both buffers are byte buffer backed byte arrays
			System.arraycopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, lenToCopy);
		}
		else if(USE_UNSAFE && (srcBuffer.isDirect() || srcBuffer.hasArray())) {
			// A direct source goes through copyFromNative, which repeats the destination checks. A
			// heap source with a direct destination is read from its backing array at BYTES_OFFSET
			// + arrayOffset + srcOffset. A read-only heap source reports hasArray() false, so it
			// skips this branch and the native one and reaches the NIO fallback.
			if(srcBuffer.isDirect()) {
				long srcAddress = ((DirectBuffer)srcBuffer).address();
				copyFromNative(srcAddress, srcOffset, destBuffer, destOffset, lenToCopy);
			}
			else if(destBuffer.isDirect()) {
				long destAddress = ((DirectBuffer)destBuffer).address();
				UNSAFE.copyMemory(srcBuffer.array(), BYTES_OFFSET + srcBuffer.arrayOffset() + srcOffset, null, destAddress + destOffset, lenToCopy);				
			}
			else {
				System.arraycopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, lenToCopy);
			}
		}
		else if(USE_NATIVE && (srcBuffer.isDirect() || srcBuffer.hasArray())) {
			// Heap-to-heap copies were already taken by the first branch, so the else case here
			// has a heap source and a direct destination.
			if(srcBuffer.isDirect() && destBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destBuffer, destOffset, lenToCopy);				
			}
			else if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, lenToCopy);				
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destBuffer, destOffset, lenToCopy);				
			}
		}
		else {
			// Duplicates share the content but have their own position and limit, so the caller's
			// buffers are not moved. Each limit is opened to capacity before the position is set,
			// because position() rejects values beyond the current limit. The source limit is then
			// narrowed to srcOffset + lenToCopy so that put transfers exactly lenToCopy bytes:
			// with srcOffset 10 and length 6, the window is 10 to 16. A read-only destination
			// makes put throw ReadOnlyBufferException.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.limit(srcOffset+ lenToCopy);
			dupDestBuffer.put(dupSrcBuffer);
		}
	}

	/**
	 * Copies a byte array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param lenToCopy
	 */
	public final static void copy(byte[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int lenToCopy) {

		// The source range is checked against the array length and the destination range against
		// buffer capacity. Offsets into the buffer are absolute, so its position and limit play no
		// part.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || lenToCopy < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+lenToCopy+") must be >= 0");			
		}				
		if(srcOffset + lenToCopy > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+lenToCopy+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + lenToCopy > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+lenToCopy+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}

		// With Unsafe on, a direct destination gets a raw copy from BYTES_OFFSET + srcOffset to
		// its address plus destOffset. A heap destination uses System.arraycopy into its backing
		// array, shifted by arrayOffset, so a read-only heap destination throws from array().
		if(USE_UNSAFE) {
			if(destBuffer.isDirect()) {
				long destAddress = ((DirectBuffer)destBuffer).address();
				UNSAFE.copyMemory(srcArray, BYTES_OFFSET + srcOffset, null, destAddress + destOffset, lenToCopy);				
			}
			else {
				System.arraycopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, lenToCopy);
			}
		}
		else if(USE_NATIVE) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, lenToCopy);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, lenToCopy);				
			}
		}
		else {
			// The fallback writes through a duplicate positioned at destOffset, with its limit
			// opened to capacity first, so the caller's position and limit are untouched.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.put(srcArray,srcOffset,lenToCopy);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a byte array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param lenToCopy
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, byte[] destArray, int destOffset, int lenToCopy) {

		// The source range is checked against capacity, not limit, so bytes beyond the limit can
		// be read if they lie inside capacity.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || lenToCopy < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+lenToCopy+") must be >= 0");			
		}				
		if(srcOffset + lenToCopy > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+lenToCopy+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + lenToCopy > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+lenToCopy+") exceeds dest array length ("+destArray.length+")");			
		}		
		// Only direct sources and heap sources with an accessible array take the fast paths. A
		// read-only heap source falls through to the duplicate-based fallback.
		if(USE_UNSAFE && (srcBuffer.isDirect() || srcBuffer.hasArray())) {
			if(srcBuffer.isDirect()) {
				long srcAddress = ((DirectBuffer)srcBuffer).address();
				// The raw copy goes from the direct address plus srcOffset to BYTES_OFFSET +
				// destOffset inside the array.
				UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, BYTES_OFFSET + destOffset, lenToCopy);
			}
			else {
				System.arraycopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, lenToCopy);
			}
		}
		else if(USE_NATIVE && (srcBuffer.isDirect() || srcBuffer.hasArray())) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, lenToCopy);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, lenToCopy);				
			}
		}
		else {
			// The relative get advances only the duplicate's position, starting at srcOffset and
			// moving by lenToCopy.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.get(destArray, destOffset, lenToCopy);
		}
	}

	/**
	 * Copies a char array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numChars
	 */
	public final static void copy(char[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numChars) {

		// numChars counts chars, not bytes, so the destination needs destOffset + numChars * 2
		// bytes of capacity. For destOffset 6 and numChars 5, that is 16.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numChars < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numChars+") must be >= 0");			
		}				
		if(srcOffset + numChars > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numChars+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numChars * 2 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numChars+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// Chars are moved as raw memory with no byte swapping, so the Unsafe path is taken only
		// for a direct destination in native order. A heap destination, or one in the other order,
		// goes to the native path or to the NIO fallback. The 2L factor does the offset arithmetic
		// in long: srcOffset 3 reads from CHARS_OFFSET + 6.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, CHARS_OFFSET + srcOffset * 2L, null, destAddress + destOffset, numChars * 2);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numChars);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numChars);				
			}
		}
		else {
			// The char view starts at the duplicate's position, destOffset, and takes the
			// duplicate's byte order. Its put therefore writes each char in the buffer's own
			// order, which is why this path handles non-native orders. View index 0 maps to byte
			// destOffset.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asCharBuffer().put(srcArray,srcOffset,numChars);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a char array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numChars
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, char[] destArray, int destOffset, int numChars) {

		// Mirror of the char-to-buffer copy. The source needs srcOffset + numChars * 2 bytes of
		// capacity, and the destination needs destOffset + numChars chars.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numChars < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numChars+") must be >= 0");			
		}				
		if(srcOffset + numChars * 2 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numChars+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numChars > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numChars+") exceeds dest array length ("+destArray.length+")");			
		}		
		// A raw copy is valid only when the source is direct and its bytes are already in native
		// char layout. It writes to CHARS_OFFSET + destOffset * 2 inside the array.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, CHARS_OFFSET + destOffset * 2L, numChars * 2);
		}
		else if(USE_NATIVE && (srcBuffer.order() == nativeOrder)) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numChars);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numChars);				
			}
		}
		else {
			// The char view reads in the source buffer's order, so byte pairs are decoded
			// correctly even when that order is not native.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asCharBuffer().get(destArray, destOffset, numChars);
		}
	}

	/**
	 * Copies a short array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numShorts
	 */
	public final static void copy(short[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numShorts) {
		// The shorts variant follows the char version: counts are in shorts, and each short takes
		// 2 bytes in the buffer.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(srcArray == null || destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numShorts < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numShorts+") must be >= 0");			
		}				
		if(srcOffset + numShorts > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numShorts+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numShorts * 2 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numShorts+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// Raw copy from SHORTS_OFFSET + srcOffset * 2, used only for a direct destination in
		// native order. For example, srcOffset 4 and numShorts 3 move 6 bytes starting at
		// SHORTS_OFFSET + 8.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, SHORTS_OFFSET + srcOffset * 2L, null, destAddress + destOffset, numShorts * 2);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numShorts);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numShorts);				
			}
		}
		else {
			// The short view applies the destination's byte order to each value, covering heap and
			// non-native destinations.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asShortBuffer().put(srcArray,srcOffset,numShorts);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a short array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numShorts
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, short[] destArray, int destOffset, int numShorts) {

		// Buffer-to-short copy. The source needs srcOffset + numShorts * 2 bytes, and the
		// destination needs destOffset + numShorts elements.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numShorts < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numShorts+") must be >= 0");			
		}				
		if(srcOffset + numShorts * 2 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numShorts+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numShorts > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numShorts+") exceeds dest array length ("+destArray.length+")");			
		}		
		// Takes the raw copy only for a direct source in native order, because the bytes land in
		// the array unchanged.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, SHORTS_OFFSET + destOffset * 2L, numShorts * 2);
		}
		else if(USE_NATIVE && (ByteOrder.nativeOrder() == srcBuffer.order())) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numShorts);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numShorts);				
			}
		}
		else {
			// The short view decodes in the source's order, which keeps non-native buffers
			// correct.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asShortBuffer().get(destArray, destOffset, numShorts);
		}
	}

	/**
	 * Copies an int array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numInts
	 */
	public final static void copy(int[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numInts) {

		// numInts counts ints, so the destination needs destOffset + numInts * 4 bytes. Three ints
		// at destOffset 8 need a capacity of 20.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numInts < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numInts+") must be >= 0");			
		}				
		if(srcOffset + numInts > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numInts+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numInts * 4 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numInts+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// Raw copy from INTS_OFFSET + srcOffset * 4 for a direct destination in native order. The
		// 4L widens the arithmetic to long before it is added to the base offset.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, INTS_OFFSET + srcOffset * 4L, null, destAddress + destOffset, numInts * 4);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numInts);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numInts);				
			}
		}
		else {
			// The int view writes each value in the destination's byte order, so heap and
			// non-native buffers still get correctly ordered bytes.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asIntBuffer().put(srcArray,srcOffset,numInts);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to an int array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numInts
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, int[] destArray, int destOffset, int numInts) {

		// Buffer-to-int copy. The source needs srcOffset + numInts * 4 bytes, and the destination
		// needs destOffset + numInts elements.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numInts < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numInts+") must be >= 0");			
		}				
		if(srcOffset + numInts * 4 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numInts+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numInts > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numInts+") exceeds dest array length ("+destArray.length+")");			
		}		
		// The raw path writes to INTS_OFFSET + destOffset * 4 and requires a direct source in
		// native order.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, INTS_OFFSET + destOffset * 4L, numInts * 4);
		}
		else if(USE_NATIVE && (srcBuffer.order() == nativeOrder)) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numInts);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numInts);				
			}
		}
		else {
			// The int view decodes each group of 4 bytes in the source's order.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asIntBuffer().get(destArray, destOffset, numInts);
		}
	}

	/**
	 * Copies a float array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numFloats
	 */
	public final static void copy(float[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numFloats) {

		// Floats are 4 bytes each and are moved as their raw IEEE 754 bits, so the destination
		// needs destOffset + numFloats * 4 bytes.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numFloats < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numFloats+") must be >= 0");			
		}				
		if(srcOffset + numFloats > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numFloats+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numFloats * 4 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numFloats+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// The raw copy preserves the bit patterns exactly, NaN payloads included, and it is used
		// only for a direct, native-order destination.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, FLOATS_OFFSET + srcOffset * 4L, null, destAddress + destOffset, numFloats * 4);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numFloats);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numFloats);				
			}
		}
		else {
			// The float view writes each value's bits in the destination's order.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asFloatBuffer().put(srcArray,srcOffset,numFloats);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a float array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numFloats
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, float[] destArray, int destOffset, int numFloats) {

		// Buffer-to-float copy, with 4 bytes per element on the buffer side.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numFloats < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numFloats+") must be >= 0");			
		}				
		if(srcOffset + numFloats * 4 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numFloats+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numFloats > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numFloats+") exceeds dest array length ("+destArray.length+")");			
		}		
		// Raw copy into FLOATS_OFFSET + destOffset * 4, valid only for a direct source in native
		// order.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, FLOATS_OFFSET + destOffset * 4L, numFloats * 4);
		}
		else if(USE_NATIVE && (srcBuffer.order() == nativeOrder)) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numFloats);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numFloats);				
			}
		}
		else {
			// The float view decodes in the source's order.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asFloatBuffer().get(destArray, destOffset, numFloats);
		}
	}

	/**
	 * Copies a long array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numLongs
	 */
	public final static void copy(long[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numLongs) {

		// Longs are 8 bytes each, so two longs at destOffset 0 need a capacity of 16.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(srcArray == null || destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numLongs < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numLongs+") must be >= 0");			
		}				
		if(srcOffset + numLongs > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numLongs+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numLongs * 8 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numLongs+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// Raw copy from LONGS_OFFSET + srcOffset * 8 for a direct destination in native order.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, LONGS_OFFSET + srcOffset * 8L, null, destAddress + destOffset, numLongs * 8);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numLongs);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numLongs);				
			}
		}
		else {
			// The long view writes each value in the destination's byte order.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asLongBuffer().put(srcArray,srcOffset,numLongs);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a long array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numLongs
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, long[] destArray, int destOffset, int numLongs) {

		// Buffer-to-long copy, with 8 bytes per element on the buffer side.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numLongs < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numLongs+") must be >= 0");			
		}				
		if(srcOffset + numLongs * 8 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numLongs+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numLongs > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numLongs+") exceeds dest array length ("+destArray.length+")");			
		}		
		// Raw copy into LONGS_OFFSET + destOffset * 8, requiring a direct source in native order.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, LONGS_OFFSET + destOffset * 8L, numLongs * 8);
		}
		else if(USE_NATIVE && (srcBuffer.order() == nativeOrder)) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numLongs);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numLongs);				
			}
		}
		else {
			// The long view decodes each group of 8 bytes in the source's order.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asLongBuffer().get(destArray, destOffset, numLongs);
		}
	}

	/**
	 * Copies a double array to a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc). Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcArray
	 * @param srcOffset
	 * @param destBuffer
	 * @param destOffset
	 * @param numDoubles
	 */
	public final static void copy(double[] srcArray, int srcOffset, ByteBuffer destBuffer, int destOffset, int numDoubles) {

		// Doubles are 8 bytes each and are copied as raw bits, so the destination needs destOffset
		// + numDoubles * 8 bytes.
		if(srcArray == null) {
			throw new IllegalArgumentException("source array cannot be null");
		}
		if(destBuffer == null) {
			throw new IllegalArgumentException("dest buffer cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numDoubles < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numDoubles+") must be >= 0");			
		}				
		if(srcOffset + numDoubles > srcArray.length) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numDoubles+") exceeds source array length ("+srcArray.length+")");			
		}
		if(destOffset + numDoubles * 8 > destBuffer.capacity()) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numDoubles+") exceeds dest buffer capacity ("+destBuffer.capacity()+")");			
		}		
		// Raw copy from DOUBLES_OFFSET + srcOffset * 8 for a direct destination in native order.
		if(USE_UNSAFE && (destBuffer.order() == nativeOrder) && destBuffer.isDirect()) {
			long destAddress = ((DirectBuffer)destBuffer).address();
			UNSAFE.copyMemory(srcArray, DOUBLES_OFFSET + srcOffset * 8L, null, destAddress + destOffset, numDoubles * 8);
		}
		else if(USE_NATIVE && (destBuffer.order() == nativeOrder)) {
			if(destBuffer.isDirect()) {
				nativeCopy(srcArray, srcOffset, destBuffer, destOffset, numDoubles);
			}
			else {
				nativeCopy(srcArray, srcOffset, destBuffer.array(), destBuffer.arrayOffset() + destOffset, numDoubles);				
			}
		}
		else {
			// The double view writes each value in the destination's order.
			ByteBuffer dupDestBuffer = destBuffer.duplicate();
			dupDestBuffer.order(destBuffer.order());
			dupDestBuffer.limit(dupDestBuffer.capacity());
			dupDestBuffer.position(destOffset);
			dupDestBuffer.asDoubleBuffer().put(srcArray,srcOffset,numDoubles);
		}
	}

	/**
	 * Copies a NIO byte buffer (ignoring the buffer's position and limit), any type (direct/heap, read-only etc), to a double array. Attempts to do native buffer copy if
	 * possible.
	 * 
	 * @param srcBuffer
	 * @param srcOffset
	 * @param destArray
	 * @param destOffset
	 * @param numDoubles
	 */
	public final static void copy(ByteBuffer srcBuffer, int srcOffset, double[] destArray, int destOffset, int numDoubles) {

		// Buffer-to-double copy, with 8 bytes per element on the buffer side.
		if(srcBuffer == null) {
			throw new IllegalArgumentException("source buffer cannot be null");
		}
		if(destArray == null) {
			throw new IllegalArgumentException("dest array cannot be null");
		}
		if(srcOffset < 0 || destOffset < 0 || numDoubles < 0) {
			throw new IllegalArgumentException("source and dest offsets ("+srcOffset+"/"+destOffset+") and copy length ("+numDoubles+") must be >= 0");			
		}				
		if(srcOffset + numDoubles * 8 > srcBuffer.capacity()) {
			throw new IllegalArgumentException("source offset ("+srcOffset+") plus length ("+numDoubles+") exceeds source buffer capacity ("+srcBuffer.capacity()+")");			
		}
		if(destOffset + numDoubles > destArray.length) {
			throw new IllegalArgumentException("dest offset ("+destOffset+") plus length ("+numDoubles+") exceeds dest array length ("+destArray.length+")");			
		}		
		// Raw copy into DOUBLES_OFFSET + destOffset * 8, requiring a direct source in native
		// order.
		if(USE_UNSAFE && srcBuffer.isDirect() && (srcBuffer.order() == nativeOrder)) {
			long srcAddress = ((DirectBuffer)srcBuffer).address();
			UNSAFE.copyMemory(null, srcAddress + srcOffset, destArray, DOUBLES_OFFSET + destOffset * 8L, numDoubles * 8);
		}
		else if(USE_NATIVE && (srcBuffer.order() == nativeOrder)) {
			if(srcBuffer.isDirect()) {
				nativeCopy(srcBuffer, srcOffset, destArray, destOffset, numDoubles);
			}
			else {
				nativeCopy(srcBuffer.array(), srcBuffer.arrayOffset() + srcOffset, destArray, destOffset, numDoubles);				
			}
		}
		else {
			// The double view decodes in the source's order, covering heap and non-native sources.
			ByteBuffer dupSrcBuffer = srcBuffer.duplicate();
			dupSrcBuffer.order(srcBuffer.order());
			dupSrcBuffer.limit(dupSrcBuffer.capacity());
			dupSrcBuffer.position(srcOffset);
			dupSrcBuffer.asDoubleBuffer().get(destArray, destOffset, numDoubles);
		}
	}

	/**
	 * Wipes up to len bytes in ByteBuffer by setting them to zero, then clears the buffer. A non-positive len wipes up to the buffer's capacity.
	 * @param buffer
	 * @param offset
	 * @param len
	 */
	public static final void wipe(ByteBuffer buffer, int offset, int len){
		// A non-positive len means "to the end": with capacity 100, offset 10 and len 0, 90 bytes
		// are wiped. Offsets are absolute, so the current position and limit do not affect which
		// bytes are zeroed.
		int lenToWipe = len > 0 ? len : (buffer.capacity() - offset);
		if(buffer.isDirect()){
			if(USE_UNSAFE) {
				if(buffer.isDirect()) {
					// The check is written as lenToWipe > capacity - offset rather than offset +
					// lenToWipe > capacity, so a large length cannot overflow int and slip past.
					if(offset < 0 || lenToWipe > buffer.capacity() - offset) {
						throw new IllegalArgumentException("offset ("+offset+") plus length ("+lenToWipe+") exceeds buffer capacity ("+buffer.capacity()+")");
					}
					long destAddress = ((DirectBuffer)buffer).address();
					// Zeros are copied from the page-sized clear buffer. A range shorter than a
					// page takes one copy; a longer range is cleared chunk by chunk, with a
					// shorter last chunk. With a 4096-byte page and 10000 bytes, the chunks are
					// 4096, 4096 and 1808.
					if(lenToWipe < CLEAR_BUFFER_SIZE) {
						UNSAFE.copyMemory(CLEAR_BUFFER_ADDRESS, destAddress + offset, lenToWipe);
					}
					else {
						for(int cleared=0; cleared < lenToWipe; cleared+= CLEAR_BUFFER_SIZE) {
							UNSAFE.copyMemory(CLEAR_BUFFER_ADDRESS, destAddress + offset + cleared, Math.min(CLEAR_BUFFER_SIZE, lenToWipe - cleared));
						}						
					}
				}
				else {
					if(lenToWipe < CLEAR_BUFFER_SIZE) {
						copy(CLEAR_BUFFER, 0, buffer.array(), offset, lenToWipe);
					}
					else {
						for(int cleared=0; cleared < lenToWipe; cleared+= CLEAR_BUFFER_SIZE) {
							copy(CLEAR_BUFFER, 0, buffer.array(), offset + cleared, Math.min(CLEAR_BUFFER_SIZE, lenToWipe - cleared));
						}						
					}					
				}
			}
			else if(USE_NATIVE) {
				// The native wipe receives only the length, so it is given a slice starting at offset.
				nativeWipe(((ByteBuffer)buffer.duplicate().position(offset)).slice(), lenToWipe);
			}
			else {
				// slow fallback, zeroes one byte at a time
				buffer.clear();
				// Absolute puts from offset zero the bytes without moving the position.
				for (int i = 0; i < lenToWipe; i++) {
					buffer.put(offset + i, (byte) 0);
				}
			}			
		}
		else {
			// A heap buffer is filled in its backing array, shifted by arrayOffset, so a slice
			// zeroes only its own window. The range is bounds-checked by Arrays.fill, and array()
			// throws for a read-only buffer.
			Arrays.fill(buffer.array(), buffer.arrayOffset() + offset, buffer.arrayOffset() + offset + lenToWipe, (byte) 0);
		}
		// Every path ends here. clear() resets position to 0 and limit to capacity and drops the
		// mark; it does not touch the contents.
		buffer.clear();
	}
	
	/**
	 * Wipes up to len bytes from the start of the ByteBuffer by setting them to zero, then clears the buffer.
	 * @param buffer
	 * @param len
	 */
	public static final void wipe(ByteBuffer buffer, int len){
		// Wipes from offset 0. A non-positive len zeroes the whole capacity.
		wipe(buffer, 0, len);
	}

	/**
	 * Creates an InputStream around a ByteBuffer 
	 * @param buffer
	 * @return
	 */
	public final static InputStream inputStream(final ByteBuffer buffer) {
    	// The stream reads from the buffer's current position and advances it up to the limit, so
    	// the stream and the caller share, and consume, the same position.
    	return new InputStream() {
	    	   public final int read() throws IOException {
	    	       if (!buffer.hasRemaining()) {
	    	           return -1;
	    	       }
	    	       // Masking with 0xFF returns 0 to 255, so a byte of 0xFF is not mistaken for the
	    	       // -1 end-of-stream marker.
	    	       return buffer.get() & 0xFF;
	    	   }
	    	   public final int read(byte[] bytes, int off, int len) throws IOException {
	    	       if (!buffer.hasRemaining()) {
	    	           return -1;
	    	       }
	    	       // Returns at most the bytes remaining: with 3 remaining and len 10, it reads
	    	       // and returns 3. A call made with nothing remaining returns -1 rather than 0.
	    	       len = Math.min(len, buffer.remaining());
	    	       buffer.get(bytes, off, len);
	    	       return len;
	    	   }
    	};
	}
	
	/**
	 * Creates an OutputStream around a ByteBuffer 
	 * @param buffer
	 * @return
	 */
	public final static OutputStream outputStream(final ByteBuffer buffer) {
    	// The stream writes at the buffer's position and advances it. Once the limit is reached,
    	// put throws the unchecked BufferOverflowException instead of an IOException.
    	return new OutputStream() {
	        public final void write(int b) throws IOException {
	            // The cast keeps only the low 8 bits of b, as the OutputStream contract requires.
	            buffer.put((byte) b);
	        }
	        public final void write(byte[] bytes, int off, int len) throws IOException {
	            buffer.put(bytes, off, len);
	        }
    	};
	}

	// Produces "[identityHash,toString]<hex>", where the hex covers bytes from position to limit,
	// two digits per byte, with a space after every fourth byte except the last. Five bytes 01 0a
	// ff 00 7f render as "<010aff00 7f>". The relative reads move the position, so it is restored
	// in finally, even if the build fails.
	public final static String dump(ByteBuffer buffer) {
		StringBuilder str = new StringBuilder();
		str.append("[");
		str.append(System.identityHashCode(buffer));
		str.append(",");
		str.append(buffer.toString());
		str.append("]");
		str.append("<");
		int i=0,pos=buffer.position();
		try {
			while (buffer.remaining() > 0) {
				// The mask stops sign extension, so the byte -1 becomes 0xFF and prints as "ff".
				// Single-digit results get a leading zero.
				String hexStr = Integer.toHexString(0xFF & (int)buffer.get());
				str.append(hexStr.length() == 1 ? "0"+hexStr : hexStr);
				if(++i % 4 == 0 && buffer.remaining() > 0) {
					str.append(" ");
				}
			}
			str.append(">");
			return str.toString();
		}
		finally {
			buffer.position(pos);
		}		
	}
	
    // Parses text in the form produced by dump: the hex between the first '<' and the next '>', or
    // the whole string when those are absent, with spaces removed. Decoding uses the commons-codec
    // Hex decoder, and any invalid digit is rethrown as IllegalArgumentException.
    public final static ByteBuffer fromDump(String hexDump) {
    	if(hexDump == null) {
    		throw new IllegalArgumentException("input cannot be null.");
    	}
    	
    	int start = hexDump.indexOf('<');
    	if(start == -1) {
    		start = 0;
    	}
    	else {
    		start++;
    	}
    	int end = hexDump.indexOf('>', start);
    	if(end == -1) {
    		end = hexDump.length();
    	}
    	String toDecode = hexDump.substring(start, end).replace(" ", "");
    	
    	// Two hex digits make one byte, so an odd count cannot be decoded and is rejected before
    	// allocation.
    	if(toDecode.length() % 2 == 1) {
    		throw new IllegalArgumentException("Invalid input ... expected even number of hex digits");
    	}
    	
    	// Capacity is the digit count, twice the decoded byte count. After put, flip makes
    	// position 0 and limit the byte count: "<0a0b>" yields a buffer with position 0, limit 2
    	// and capacity 4.
    	ByteBuffer buffer = ByteBuffer.allocate(toDecode.length());
    	try {
			buffer.put(Hex.decodeHex(toDecode.toCharArray()));    		
    	}
    	catch (DecoderException e) {
			throw new IllegalArgumentException("Input couldn't be decoded: "+e.getMessage(), e);
		}
    	                                                 
    	buffer.flip();
    	
    	return buffer;
    }
    
    // Dumps len bytes starting at the absolute index offset, prefixed with a caller label.
    // Absolute get(i) leaves the position alone, but get(i) throws IndexOutOfBoundsException for
    // any index at or beyond the limit.
    public final static String dump(String prefix, ByteBuffer buffer, int offset, int len) {
		StringBuilder str = new StringBuilder();
		str.append("[");
		str.append(prefix);
		str.append(",");
		str.append(System.identityHashCode(buffer));
		str.append(",");
		str.append(buffer.toString());
		str.append("]");
		str.append("<");
		for(int i=offset;i<offset+len;i++) {
			String hexStr = Integer.toHexString(0xFF & (int)buffer.get(i));
			str.append(hexStr.length() == 1 ? "0"+hexStr : hexStr);
			// Inserts a space after every fourth byte counted from offset, except after the last.
			// With offset 2 and len 6, a space follows index 5 and none follows index 7.
			if((i-offset+1) % 4 == 0 && i < offset + len - 1) {
				str.append(" ");
			}
		}
		str.append(">");
		return str.toString();		
    }

    // Shows what has been written into a buffer in fill mode. flip makes the window 0 to the old
    // position, dump prints it, and finally restores the old limit and position. A buffer with 5
    // bytes written and capacity 16 prints those 5 bytes and returns to position 5, limit 16.
    public final static String flipAndDump(ByteBuffer buffer) {
    	int pos = buffer.position();
    	int limit = buffer.limit();
    	buffer.flip();
    	try {
    		return dump(buffer);    		
    	}
    	finally {
        	buffer.limit(limit);
        	buffer.position(pos);    		    		
    	}
    }
    
	// Shorter than dump: identity hash plus position, limit and capacity, with no content.
	public final static String toString(ByteBuffer buffer) {
		return "[" + System.identityHashCode(buffer) + ",pos=" + buffer.position() + ",lim=" + buffer.limit()+",cap=" + buffer.capacity() + "]";
	}

    /**
     * Writes a long to an byte array at the given offset and with specified endianess
     * @param value
     * @param target
     * @param offset
     * @param bigEndian
     */
    public static final void writeLong(long value, byte[] target, int offset, boolean bigEndian) {
        // Big-endian stores the most significant byte first, so 0x0102030405060708L becomes bytes
        // 01 to 08; little-endian stores them from 08 down to 01. Each cast keeps the low 8 bits
        // of the shifted value. There is no explicit bounds check, so offset + 8 must not exceed
        // target.length.
        if(bigEndian) {
        	target[offset + 0] = (byte) (value >> 56);
        	target[offset + 1] = (byte) (value >> 48);
        	target[offset + 2] = (byte) (value >> 40);
        	target[offset + 3] = (byte) (value >> 32);
        	target[offset + 4] = (byte) (value >> 24);
        	target[offset + 5] = (byte) (value >> 16);
        	target[offset + 6] = (byte) (value >> 8);
        	target[offset + 7] = (byte) (value >> 0);
        }
        else {
        	target[offset + 7] = (byte) (value >> 56);
        	target[offset + 6] = (byte) (value >> 48);
        	target[offset + 5] = (byte) (value >> 40);
        	target[offset + 4] = (byte) (value >> 32);
        	target[offset + 3] = (byte) (value >> 24);
        	target[offset + 2] = (byte) (value >> 16);
        	target[offset + 1] = (byte) (value >> 8);
        	target[offset + 0] = (byte) (value >> 0);
        }
    }

    /**
     * Read a packed long from an array at the specifed offset & endianess
     * @param source
     * @param offset
     * @param bigEndian
     */
    public static final long readLong(byte[] source, int offset, boolean bigEndian) {
    	// Each byte is widened to long and masked with 0xFF before it is shifted. Without the
    	// mask, a byte such as 0x80 would sign-extend to -128 and set every higher bit of rc. The
    	// eight bytes from offset must be inside the array.
    	long rc = 0;
        if(bigEndian) {
        	rc |= (((long)source[0 + offset]) & 0xFF) << 56;
        	rc |= (((long)source[1 + offset]) & 0xFF) << 48;
        	rc |= (((long)source[2 + offset]) & 0xFF) << 40;
        	rc |= (((long)source[3 + offset]) & 0xFF) << 32;
        	rc |= (((long)source[4 + offset]) & 0xFF) << 24;
        	rc |= (((long)source[5 + offset]) & 0xFF) << 16;
        	rc |= (((long)source[6 + offset]) & 0xFF) << 8;
        	rc |= (((long)source[7 + offset]) & 0xFF) << 0;
        }
        else {
        	rc |= (((long)source[7 + offset]) & 0xFF) << 56;
        	rc |= (((long)source[6 + offset]) & 0xFF) << 48;
        	rc |= (((long)source[5 + offset]) & 0xFF) << 40;
        	rc |= (((long)source[4 + offset]) & 0xFF) << 32;
        	rc |= (((long)source[3 + offset]) & 0xFF) << 24;
        	rc |= (((long)source[2 + offset]) & 0xFF) << 16;
        	rc |= (((long)source[1 + offset]) & 0xFF) << 8;
        	rc |= (((long)source[0 + offset]) & 0xFF) << 0;
        }
        return rc;
    }

    // Direct buffers are freed through Unsafe.invokeCleaner, which needs no reflective access to
    // the JDK's internal cleaner. Unsafe is fetched here on its own, so release works even when
    // Unsafe copies are switched off; it stays null when the lookup fails, and releaseBuffer then
    // refuses to run.
    private final static Unsafe directBufferCleaner;
    static {
        // Runs after the first initializer, so UNSAFE is already settled here. A second lookup
        // happens only when the first left it null, for instance when the config switch disabled
        // Unsafe copies.
        Unsafe directBufferCleanerCandidate = UNSAFE;
        if(directBufferCleanerCandidate == null) {
            try {
                Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                directBufferCleanerCandidate = (Unsafe)theUnsafe.get(null);
            }
            catch(Throwable thrown) {
                // A failed lookup only prints a warning, so class loading continues and
                // releaseBuffer later reports that it is unsupported.
                System.err.println("WARNING: Unable to load direct buffer cleaner, file locks and memory may not be released properly. Error trace: "+UtlThrowable.prepareStackTrace(thrown));
            }
        }
        directBufferCleaner = directBufferCleanerCandidate;
    }
    
    // Package-private, so other classes in this package can check before calling releaseBuffer.
    static final boolean isDirectBufferCleaningAvailable() {
    	return directBufferCleaner != null;
    }

    /**
     * Cleans a direct buffer .. this is to be avoid in most cases and for very specific cases (fileio/memory mapped buffers)
     * @param buffer
     */
    public static final void releaseBuffer(final ByteBuffer buffer) {
        // A null buffer, a heap buffer and an empty buffer are ignored silently, since there is no
        // native memory to free.
        if (buffer == null || !buffer.isDirect() || buffer.capacity() == 0) {
            return;
        }
        if(directBufferCleaner != null) {
	        try {
	        	// Frees the buffer's native memory at once. Neither the buffer nor any view over
	        	// it may be read or written afterwards.
	        	directBufferCleaner.invokeCleaner(buffer);
	        }
			catch (Throwable t) {
				// Failures (such as a slice or duplicate, which own no memory) are wrapped in an
				// unchecked exception.
				throw new RuntimeException("Error invoking direct buffer cleaner ["+t.getMessage()+"]", t);
			}
        }
        else {
        	// Reached only when both Unsafe lookups failed.
        	throw new UnsupportedOperationException("DirectBuffer cleaner is unavailable");
        }
    }
}
