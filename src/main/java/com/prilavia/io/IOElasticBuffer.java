package com.prilavia.io;

import com.prilavia.memory.MemoryStats;
import com.prilavia.util.UtlBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An elastic {@link IOBuffer}, comprised of the following:
 * <ul>
 * <li>A reference to the backing {@link IOBuffer}.
 * <li>An offset within the reference to the backing buffer where the elastic
 * layer starts.
 * <li>The length of the elastic buffer within the backing buffer as offset by
 * the offset above.
 * <li>A self-sizing capability that manages the {@link IOBuffer}.
 * </ul>
 * <p>
 * Elastic {@link IOBuffer}s support direct writing from various
 * representations of memory (e.g. arrays, {@link ByteBuffer}, {@link IOBuffer},
 * native addresses) and direct reading back to these representations. They
 * also support copy-on-write.
 * <p>
 * Writes grow the logical length of the elastic buffer as needed, enlarging
 * the backing {@link IOBuffer} when it is too small.
 * 
 * @see IOBuffer
 */
public class IOElasticBuffer {

	static private final ThreadLocal<StringBuilder> UTF_BUILDER = new ThreadLocal<StringBuilder>();

	/**
	 * All state bits live in one byte, and reset(boolean) zeroes them together. Any new flag must
	 * fit in the byte's eight bits.
	 */
	private static final byte FLG_COPYONWRITE = 1;
	private static final byte FLG_READONLY = 1 << 1;
	private static final byte FLG_INCREATEBACKINGBUFFER = 1 << 2;
	private static final byte FLG_WRAPPED = 1 << 3;

	/**
	 * Reads stop at the logical length, not at the backing capacity. Bytes past length are never
	 * returned even when they exist.
	 */
	private final class InputStreamImpl extends InputStream {
		private int pos;

		final InputStreamImpl init(int pos) {
			this.pos = pos;
			return this;
		}

		@Override
		public final int read() throws IOException {
			// The 255 mask returns the byte as 0..255, as InputStream requires. A signed value
			// would be mistaken for -1, which means end of stream.
			return this.pos < length ? 255 & (int) IOElasticBuffer.this.getByte(this.pos++) : -1;
		}

		@Override
		public final int read(byte[] bytes, int off, int len) throws IOException {
			// Remaining is measured from the logical length. A caller asking for more than remains
			// gets a short count, and gets -1 only once pos reaches length.
			int remaining = length - this.pos;
			if (remaining > 0) {
				len = Math.min(len, remaining);
				IOElasticBuffer.this.getTo(this.pos, bytes, off, len);

				this.pos += len;
				return len;
			} else {
				return -1;
			}
		}
	}

	// fast path output stream implementations
	private final class OutputStreamImpl extends OutputStream {
		private int pos;

		final OutputStreamImpl init(int pos) {
			this.pos = pos;
			return this;
		}

		@Override
		public final void write(int b) throws IOException {
			// Each write goes through putByte, so the elastic buffer grows its length and forks a
			// copy-on-write buffer just as a direct put would.
			putByte(pos++, (byte) b);
		}

		@Override
		public final void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public final void write(byte[] b, int off, int len) throws IOException {
			// The position advances only after putFrom returns. A write that throws leaves the
			// stream position unchanged.
			putFrom(pos, b, off, len);
			pos += len;
		}
	}

	private static final MemoryStats stats = MemoryStats.getInstance();

	/**
	 * There is one lazily created stream of each kind per buffer. Each call to inputStream or
	 * outputStream repositions that same instance, so two callers must not use them at once.
	 */
	private InputStreamImpl is;
	private OutputStreamImpl os;

	private IOBuffer iobuf;
	/**
	 * This is the cached native address of iobuf. It must be refreshed every time iobuf is
	 * replaced or reallocated, or reads and writes would reach the old memory.
	 */
	private long iobufaddr;
	private int offset;

	private final Sizer sizer;
	/**
	 * A size of 0 means the first backing buffer asks the sizer for its length, and the answer is
	 * kept here. reset(true) may later raise it to the highwater.
	 */
	private int size;
	private int length;
	private int highwater;
	private Initializer initializer;
	private byte flags;

	/**
	 * The factories pass either a non-null sizer with size 0 or a null sizer with a positive size.
	 * createBackingBuffer relies on this when it falls back to the sizer.
	 */
	private IOElasticBuffer(final Sizer sizer, final int size, final Initializer initializer) {
		this.sizer = sizer;
		this.size = size;
		this.initializer = initializer;
	}

	/**
	 * Creates an elastic buffer whose initial backing buffer size is supplied
	 * by the given sizer.
	 * 
	 * @param sizer
	 *            The sizer providing the initial backing buffer length. Must
	 *            not be null.
	 * @param initializer
	 *            An optional buffer initializer.
	 * @return the created elastic buffer.
	 */
	public static IOElasticBuffer create(final Sizer sizer, final Initializer initializer) {
		if (sizer == null)
			throw new IllegalArgumentException("sizer cannot be null");
		return new IOElasticBuffer(sizer, 0, initializer);
	}

	/**
	 * Creates an elastic buffer whose initial backing buffer size is supplied
	 * by the given sizer.
	 * 
	 * @param sizer
	 *            The sizer providing the initial backing buffer length. Must
	 *            not be null.
	 * @return the created elastic buffer.
	 */
	public static IOElasticBuffer create(final Sizer sizer) {
		if (sizer == null)
			throw new IllegalArgumentException("sizer cannot be null");
		return create(sizer, null);
	}

	/**
	 * Creates an elastic buffer with the given initial backing buffer size.
	 * 
	 * @param size
	 *            The initial size of the backing buffer. The size must be a
	 *            positive integer.
	 * @param initializer
	 *            An optional buffer initializer.
	 * @return the created elastic buffer.
	 */
	public static IOElasticBuffer create(final int size, final Initializer initializer) {
		if (size <= 0)
			throw new IllegalArgumentException("size must be > 0");
		return new IOElasticBuffer(null, size, initializer);
	}

	/**
	 * Creates an elastic buffer with the given initial backing buffer size.
	 * 
	 * @param size
	 *            The initial size of the backing buffer. The size must be a
	 *            positive integer.
	 * @return the created elastic buffer.
	 */
	public static IOElasticBuffer create(final int size) {
		if (size <= 0)
			throw new IllegalArgumentException("IO buffer initial length must be > 0");
		return create(size, (Initializer) null);
	}

	/**
	 * This flag is set for the whole of createBackingBuffer, including the initializer callback,
	 * so that re-entry can be detected.
	 */
	private final IOElasticBuffer setInCreateBackingBuffer() {
		this.flags |= FLG_INCREATEBACKINGBUFFER;
		return this;
	}

	private final boolean isInCreateBackingBuffer() {
		return (this.flags & FLG_INCREATEBACKINGBUFFER) != 0;
	}

	private final IOElasticBuffer clearInCreateBackingBuffer() {
		this.flags &= ~FLG_INCREATEBACKINGBUFFER;
		return this;
	}

	private final IOElasticBuffer setWrapped() {
		this.flags |= FLG_WRAPPED;
		return this;
	}

	public final boolean isWrapped() {
		return (this.flags & FLG_WRAPPED) != 0;
	}

	private final IOElasticBuffer clearWrapped() {
		this.flags &= ~FLG_WRAPPED;
		return this;
	}

	/**
	 * Releases the current buffer before adopting val. A wrapped buffer is released plainly, while
	 * an owned one is released with the highwater. If val is already the current buffer, the extra
	 * reference the caller acquired is dropped instead. The offset is always updated. The return
	 * value tells whether a buffer was present before the call.
	 */
	private final boolean setBackingBuffer(final IOBuffer val, final int off) {
		boolean currentExists = (this.iobuf != null);
		boolean diffFromCurrent = (this.iobuf != val);
		// Releasing only when a different buffer arrives keeps the same buffer from being disposed
		// while it is still in use.
		if (currentExists && diffFromCurrent) {
			if (isWrapped()) {
				this.iobuf.dispose();
			} else {
				this.iobuf.dispose(highwater);
			}
		}
		if (diffFromCurrent) {
			this.iobuf = val;
			this.iobufaddr = (val == null ? 0L : this.iobuf.getNativeAddress());
		} else if (val != null) {
			val.dispose();
		}
		this.offset = off;
		return currentExists;
	}

	/**
	 * Allocates max(requestedLength, size) bytes at offset 0. For example, size 256 with a request
	 * of 1000 allocates 1000, and a request of 0 allocates 256. The initializer runs only for the
	 * first buffer, never when an existing one is replaced.
	 */
	private final IOBuffer createBackingBuffer(int requestedLength) {
		// The initializer may write to this buffer, and that write may need a backing buffer
		// again. Failing fast here stops endless recursion.
		if (isInCreateBackingBuffer()) {
			throw new IllegalStateException("backing buffer creation invoked recursively!");
		}
		setInCreateBackingBuffer();
		try {
			int size;
			if (this.size > 0) {
				size = this.size;
			} else {
				this.size = size = this.sizer.getInitialBufferLength();
			}
			final int allocLength = Math.max(requestedLength, size);
			final boolean replaceExisting = setBackingBuffer(IOBuffer.create(allocLength), 0);
			// A freshly allocated buffer is owned, not wrapped, so it is released with the
			// highwater from now on.
			clearWrapped();
			if (!replaceExisting && this.initializer != null) {
				this.initializer.initializeBuffer();
			}
		} finally {
			// The guard is cleared in finally, so a failing allocation or initializer does not
			// leave the buffer unable to allocate again.
			clearInCreateBackingBuffer();
		}
		return this.iobuf;
	}

	/**
	 * A resize is needed only when there is no buffer, or when the new length exceeds both the
	 * logical length and the physical length of the backing buffer past the offset.
	 */
	private final boolean isResizeNeeded(final int newLength) {
		return this.iobuf == null || (newLength > this.length && this.offset + newLength > this.iobuf.getLength());
	}

	private final long getBackingBufferAddrForRead() {
		ensureBackingBufferExists();
		return this.iobufaddr;
	}

	/**
	 * Forks a shared buffer. The old buffer is acquired first because createBackingBuffer disposes
	 * the current one through setBackingBuffer. The extra reference keeps the source alive for the
	 * copy and is released after it.
	 */
	private final void copyBackingBuffer(int minLength) {
		final IOBuffer iobuf = this.iobuf.acquire();
		final int offset = this.offset;
		final int length = this.length;
		// Only the logical length is copied, but the new buffer must also fit the pending write.
		// For example, length 100 with minLength 140 gives 140.
		final int allocLength = Math.max(length, minLength);
		final IOBuffer newBuffer = createBackingBuffer(allocLength);
		// The source keeps its old offset, while this.offset is now 0 after createBackingBuffer,
		// so the data lands at the start of the new buffer.
		IOBuffer.copy(iobuf.getNativeAddress(), offset, newBuffer.getNativeAddress(), this.offset, length);
		iobuf.dispose();

		stats.onIOBufferForked(newBuffer.getCapacity());
	}

	/**
	 * Every write path comes here first. A read-only buffer throws, and a shared copy-on-write
	 * buffer is forked before any byte is changed. The length is then grown to cover index plus
	 * width; for example, putInt at index 10 needs 14. The length is never shrunk here.
	 */
	private final long getBackingBufferAddrForWrite(final int minLength) {
		if (isReadOnly()) {
			throw new IllegalStateException("buffer is read only");
		}

		if (this.iobuf != null && isCopyOnWrite()) {
			copyBackingBuffer(minLength);
			clearCopyOnWrite();
		}
		// setLength may reallocate, so iobufaddr is read only after it returns.
		setLength(Math.max(length, minLength));
		return this.iobufaddr;
	}

	private final InputStreamImpl is() {
		if (is == null)
			is = new InputStreamImpl();
		return is;
	}

	private final OutputStreamImpl os() {
		if (os == null)
			os = new OutputStreamImpl();
		return os;
	}

	// ======================================================
	// Buffer management and resets
	// ======================================================

	/**
	 * Sets the initializer called when the backing buffer is first created.
	 * 
	 * @param initializer
	 *            the initializer called when the backing buffer is first
	 *            created.
	 * @return This buffer.
	 */
	public final IOElasticBuffer setInitializer(Initializer initializer) {
		this.initializer = initializer;
		return this;
	}

	/**
	 * @return The initializer called when the backing buffer is first
	 *         created.
	 */
	public final Initializer getInitializer() {
		return this.initializer;
	}

	/**
	 * Resets the buffer. The backing buffer is released, the length, highwater
	 * and flags are reset to 0.
	 * 
	 * @param setSizeToHighwater
	 *            true to grow the size used for the next backing buffer to the
	 *            highwater when it is currently less, false otherwise.
	 */
	public final void reset(boolean setSizeToHighwater) {
		// The backing buffer is released and every flag is cleared, so a wrapped, read-only or
		// copy-on-write buffer becomes an ordinary writable one. The highwater is folded into size
		// first, so that size 256 with highwater 1000 makes the next buffer 1000 bytes.
		if (this.iobuf != null) {
			if (setSizeToHighwater) {
				size = Math.max(this.size, this.highwater);
			}

			setBackingBuffer(null, 0);
		}

		this.length = 0;
		this.highwater = 0;
		this.flags = 0;
	}

	/**
	 * Resets the buffer, growing the size used for the next backing buffer to
	 * the highwater when it is currently less.
	 * 
	 * @see #reset(boolean)
	 */
	public final void reset() {
		reset(true);
	}

	// ======================================================
	// Buffer size ensurance
	// ======================================================

	/**
	 * Returns whether resizing of this buffer is needed to write at index i the
	 * specified number of bytes.
	 * 
	 * @param index
	 *            The index.
	 * @param numBytes
	 *            The number of bytes.
	 * @return true if resizing the buffer is needed, false otherwise.
	 */
	public final boolean isResizeNeededFor(final int index, final int numBytes) {
		// Negative arguments are rejected before the read-only check, so they throw
		// IllegalArgumentException even on a read-only buffer.
		if (index < 0) {
			throw new IllegalArgumentException("index cannot be < 0");
		}
		if (numBytes < 0) {
			throw new IllegalArgumentException("numBytes cannot be < 0");
		}
		if (isReadOnly()) {
			throw new IllegalStateException("buffer is read only");
		}

		// The sum of index and numBytes is the end position the write would need.
		return isResizeNeeded(index + numBytes);
	}

	// ======================================================
	// Buffer access
	// ======================================================

	/**
	 * Returns whether there a backing buffer for this buffer.
	 * 
	 * @return true if there is a backing buffer, false otherwise.
	 */
	public final boolean hasBackingBuffer() {
		return this.iobuf != null;
	}

	/**
	 * Gets the backing buffer for this elastic buffer.
	 * 
	 * <b>Note:</b> Use with care. This method does not return a copy of the
	 * buffer. This buffer will change every time the {@link IOElasticBuffer}
	 * replaces its backing buffer.
	 * 
	 * @return The backing buffer or null if there is none.
	 */
	public final IOBuffer getBackingBufferUnsafe() {
		return iobuf;
	}

	/**
	 * Sets the backing buffer using the provided offset and length. The buffer
	 * provided is marked as wrapped and read-only.
	 * 
	 * @param iobuf
	 *            The buffer.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The length.
	 */
	public final void wrapBackingBuffer(final IOBuffer iobuf, final int offset, final int length) {
		// The buffer is acquired, so this elastic buffer holds its own reference, which it
		// releases when replaced or reset. The slice must lie inside the physical length of iobuf.
		if (iobuf == null) {
			throw new IllegalArgumentException("the IO buffer to set cannot be null");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("the IO buffer offset must be >= 0");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length must be >= 0");
		}
		if (offset + length > iobuf.getLength()) {
			throw new IllegalArgumentException("the buffer length + offset goes beyond backing buffer length");
		}
		setBackingBuffer(iobuf.acquire(), offset);
		this.length = length;
		this.highwater = length;
		// A wrapped buffer is read-only for good: clearReadOnly throws while the wrapped flag is
		// set, and only reset or a new owned buffer clears it.
		setWrapped().setReadOnly();
	}

	/**
	 * Makes this buffer share the specified buffer's backing buffer. Both
	 * buffers are then marked as copy-on-write ({@link #setCopyOnWrite()}),
	 * meaning that any subsequent writes/resize will force a fork of the
	 * backing buffer, and both are made writeable.
	 * 
	 * @param buffer
	 *            The buffer with which to share the backing buffer.
	 */
	public final void shareBackingBuffer(final IOElasticBuffer buffer) {
		// Both sides end up sharing one backing buffer with its own reference each. Both are
		// marked copy-on-write, so the first write or growth on either side forks a private copy
		// and leaves the other untouched.
		if (buffer == null) {
			throw new IllegalArgumentException("the buffer to share backing buffer with cannot be null");
		}
		if (buffer.iobuf == null) {
			throw new IllegalArgumentException("the backing buffer of the shared buffer is null");
		}
		// The source's offset, length and highwater are taken over, so this buffer sees exactly
		// the same bytes.
		setBackingBuffer(buffer.iobuf.acquire(), buffer.offset);
		this.highwater = buffer.getHighwater();
		this.length = buffer.getLength();
		if (buffer.isWrapped()) {
			setWrapped();
		} else {
			clearWrapped();
		}
		setCopyOnWrite();
		buffer.setCopyOnWrite();
		// clearReadOnly throws when either buffer is wrapped. Sharing from a wrapped buffer
		// therefore fails here, after the backing buffer and flags above have already been set.
		clearReadOnly();
		buffer.clearReadOnly();
	}

	/**
	 * Ensures the backing buffer exists, creating it if necessary.
	 * 
	 * @return The buffer.
	 */
	public final IOBuffer ensureBackingBufferExists() {
		// The buffer is created at most once under the monitor, with the default size, because a
		// request of 0 yields size.
		if (this.iobuf == null) {
			synchronized (this) {
				if (this.iobuf == null)
					createBackingBuffer(0);
			}
		}
		return this.iobuf;
	}

	public final IOElasticBuffer setReadOnly() {
		this.flags |= FLG_READONLY;
		return this;
	}

	public final IOElasticBuffer clearReadOnly() {
		// A wrapped buffer stays read-only for as long as the wrapped flag is set.
		if (isWrapped())
			throw new IllegalStateException("cannot set a wrapped buffer as writeable");
		this.flags &= ~FLG_READONLY;
		return this;
	}

	public final boolean isReadOnly() {
		return (this.flags & FLG_READONLY) != 0;
	}

	/**
	 * Sets this buffer as copy-on-write. Actual forking (done using
	 * {@link IOBuffer#copy(long, int, long, int, int)} will be done whenever
	 * this buffer is written to or resized.
	 */
	public final IOElasticBuffer setCopyOnWrite() {
		this.flags |= FLG_COPYONWRITE;
		return this;
	}

	/**
	 * Clears the copy-on-write state of this buffer.
	 */
	public final IOElasticBuffer clearCopyOnWrite() {
		this.flags &= ~FLG_COPYONWRITE;
		return this;
	}

	/**
	 * @return True if this buffer is copy-on-write, false otherwise.
	 */
	public final boolean isCopyOnWrite() {
		return (this.flags & FLG_COPYONWRITE) != 0;
	}

	/**
	 * @return The offset within the backing buffer where the elastic buffer
	 *         presented by this object starts.
	 */
	public final int getOffset() {
		return this.offset;
	}

	/**
	 * Sets the logical length of the elastic buffer, resizing the backing
	 * buffer as necessary.
	 * 
	 * @param newLength
	 *            The new length to set.
	 */
	public final IOElasticBuffer setLength(final int newLength) {
		// The logical length may shrink without touching the backing buffer, while the highwater
		// keeps the largest length ever set. The read-only check applies only when growth is
		// needed.
		if (newLength < 0) {
			throw new IllegalArgumentException("length cannot be < 0");
		}
		if (this.iobuf == null) {
			createBackingBuffer(newLength);
		} else if (isResizeNeeded(newLength)) {
			if (isReadOnly())
				throw new IllegalStateException("buffer is read only");
			// A shared buffer must be forked rather than grown in place, because ensureCapacity
			// could change memory the other sharer still reads.
			if (isCopyOnWrite()) {
				copyBackingBuffer(newLength);
				clearCopyOnWrite();
			} else {
				// ensureCapacity may return a different buffer, so the cached address is refreshed
				// straight away.
				this.iobuf = IOBuffer.ensureCapacity(this.iobuf, newLength, true);
				this.iobufaddr = this.iobuf.getNativeAddress();
			}
		}
		this.length = newLength;
		this.highwater = Math.max(this.length, this.highwater);

		return this;
	}

	/**
	 * @return The length of this buffer as set by {@link #setLength(int)}.
	 * 
	 */
	public final int getLength() {
		return this.length;
	}

	/**
	 * @return The highest value set by {@link #setLength(int)}.
	 * 
	 */
	public final int getHighwater() {
		return this.highwater;
	}

	// ======================================================
	// Writers
	// ======================================================
	/**
	 * Writes a value of type byte at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer put(final int index, final byte val) {
		return putByte(index, val);
	}

	/**
	 * Writes a value of type byte at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putByte(final int index, final byte val) {
		// Each put reserves index plus the width of the type. Here it is 1 byte, and 2 for char
		// and short, 4 for int and float, 8 for long and double.
		IOBuffer.putByte(getBackingBufferAddrForWrite(index + 1), offset + index, val);
		return this;
	}

	/**
	 * Writes a value of type char at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putChar(final int index, final char val) {
		IOBuffer.putChar(getBackingBufferAddrForWrite(index + 2), offset + index, val);
		return this;
	}

	/**
	 * Writes a char encoded as UTF-8 at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 * @return the number of bytes written (# of bytes required to encode the
	 *         char using UTF-8)
	 */
	public final int putUTF8Char(final int index, final char val) {
		// The UTF-8 length of the char is worked out first, so that 1 to 3 bytes are reserved
		// before the encoder writes.
		return IOBuffer.putUTF8Char(getBackingBufferAddrForWrite(index + IOBuffer.calculateUTF8Length(val) * 1), offset + index, val);
	}

	/**
	 * Writes a value of type short at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putShort(final int index, final short val) {
		IOBuffer.putShort(getBackingBufferAddrForWrite(index + 2), offset + index, val);
		return this;
	}

	/**
	 * Writes a value of type int at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putInt(final int index, final int val) {
		IOBuffer.putInt(getBackingBufferAddrForWrite(index + 4), offset + index, val);
		return this;
	}

	/**
	 * Writes a value of type float at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putFloat(final int index, final float val) {
		IOBuffer.putFloat(getBackingBufferAddrForWrite(index + 4), offset + index, val);
		return this;
	}

	/**
	 * Writes a value of type long at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putLong(final int index, final long val) {
		IOBuffer.putLong(getBackingBufferAddrForWrite(index + 8), offset + index, val);
		return this;
	}

	/**
	 * Writes a value of type double at a specified position in the buffer.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 */
	public final IOElasticBuffer putDouble(final int index, final double val) {
		IOBuffer.putDouble(getBackingBufferAddrForWrite(index + 8), offset + index, val);
		return this;
	}

	/**
	 * Writes the specified ASCII char sequence at the specified index.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 * @return The number of bytes written.
	 */
	public final int putASCIICharSequence(final int index, final CharSequence val) {
		// ASCII takes one byte per char, so a 5-char sequence at index 10 grows the length to at
		// least 15.
		return IOBuffer.putASCIICharSequence(getBackingBufferAddrForWrite(index + val.length() * 1), offset + index, val);
	}

	/**
	 * Writes the specified char sequence encoded as UTF-8 at the specified
	 * index.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 * @return The number of bytes written.
	 * @see IOBuffer#calculateUTF8Length(CharSequence)
	 */
	public final int putUTF8CharSequence(final int index, final CharSequence val) {
		// The encoded length is computed once and reused both to reserve space and to drive the
		// encoder. For example, "aé" needs 3 bytes, not 2.
		final int utflen = IOBuffer.calculateUTF8Length(val);
		return IOBuffer.putUTF8CharSequence(getBackingBufferAddrForWrite(index + utflen * 1), offset + index, val, utflen, 0, val.length());
	}

	/**
	 * Writes the specified string encoded as UTF-8 at the specified index.
	 * 
	 * @param index
	 *            The position at which the value is to be written.
	 * @param val
	 *            The value to be written.
	 * @return The number of bytes written.
	 * @see #putUTF8CharSequence(int, CharSequence)
	 */
	public final int putString(final int index, final String val) {
		return putUTF8CharSequence(index, val);
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final byte[] array, final int arrayOffset, final int length) {
		// The reservation scales the element count by the element width: 1 for bytes here, 2 for
		// char and short, 4 for int and float, 8 for long and double. For example, 10 chars at
		// index 4 need 24 bytes.
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 1), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final char[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 2), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final short[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 2), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final int[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 4), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final float[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 4), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final long[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 8), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param array
	 *            The array from which to write.
	 * @param arrayOffset
	 *            The offset in array from where data should be written.
	 * @param length
	 *            The length of the data to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final double[] array, final int arrayOffset, final int length) {
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length * 8), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified data into this buffer at
	 * the specified index. Nothing is written if the given buffer is this
	 * buffer's own backing byte buffer.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param buffer
	 *            The byte buffer from which to write.
	 * @param bufferOffset
	 *            The offset into the byte buffer from which to start writing.
	 * @param length
	 *            The number of bytes to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final ByteBuffer buffer, final int bufferOffset, final int length) {
		// Passing this buffer's own ByteBuffer is a no-op, so data never flows from a buffer into
		// itself.
		if (iobuf != null && iobuf.getBufferUnsafe() == buffer)
			return this;
		IOBuffer.putFrom(getBackingBufferAddrForWrite(index + length), offset + index, buffer, bufferOffset, length);
		return this;
	}

	/**
	 * Writes the specified number of bytes into this buffer at the specified
	 * index, starting from the current position of the specified buffer.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param buffer
	 *            The byte buffer from which to write.
	 * @param length
	 *            The number of bytes to write.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final ByteBuffer buffer, final int length) {
		return putFrom(index, buffer, buffer.position(), length);
	}

	/**
	 * Writes the specified portion of the specified buffer into this buffer at
	 * the specified index. Nothing is written if the given buffer is this
	 * buffer's backing buffer.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param buffer
	 *            The buffer from which to write.
	 * @param bufferOffset
	 *            The offset within the buffer from which the length of data
	 *            should be written.
	 * @param length
	 *            The length of the data to write in bytes.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final IOBuffer buffer, final int bufferOffset, final int length) {
		// Passing this buffer's own backing IOBuffer is a no-op, and the length is not grown.
		if (iobuf == buffer)
			return this;
		IOBuffer.copy(buffer.getNativeAddress(), bufferOffset, getBackingBufferAddrForWrite(index + length), offset + index, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified elastic buffer into this
	 * buffer at the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param buffer
	 *            The buffer from which to write.
	 * @param bufferOffset
	 *            The offset within the buffer from which the length of data
	 *            should be written.
	 * @param length
	 *            The length of the data to write in bytes.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final IOElasticBuffer buffer, final int bufferOffset, final int length) {
		// The space is reserved before the source is inspected. When the source has no backing
		// buffer, this length is still grown but no bytes are copied.
		if (buffer == this)
			return this;
		final long addr = getBackingBufferAddrForWrite(index + length);
		if (buffer.iobuf == null) {
			return this; // nothing to write
		}
		IOBuffer.copy(buffer.iobuf.getNativeAddress(), buffer.offset + bufferOffset, addr, offset + index, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified native address into this
	 * buffer at the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param addr
	 *            The native address from which to write.
	 * @param addrOffset
	 *            The offset from the address from which the length of data
	 *            should be written.
	 * @param length
	 *            The length of the data to write in bytes.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFrom(final int index, final long addr, final int addrOffset, final int length) {
		// Only the base address is compared, so copying from this buffer's own address is skipped
		// whatever the offsets.
		if (this.iobufaddr == addr)
			return this;
		IOBuffer.copy(addr, addrOffset, getBackingBufferAddrForWrite(index + length), offset + index, length);
		return this;
	}

	/**
	 * Writes the specified portion of the specified native address into this
	 * buffer at the specified index.
	 * 
	 * @param index
	 *            The index in this buffer at which to write.
	 * @param addr
	 *            The native address from which to write.
	 * @param addrOffset
	 *            The offset from the address from which the length of data
	 *            should be written.
	 * @param length
	 *            The length of the data to write in bytes.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer putFromNative(final int index, final long addr, final int addrOffset, final int length) {
		return putFrom(index, addr, addrOffset, length);
	}

	// ======================================================
	// Readers
	// ======================================================
	/**
	 * Reads a value of type byte at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final byte get(final int index) {
		return getByte(index);
	}

	/**
	 * Reads a value of type byte at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final byte getByte(final int index) {
		// Reads create a default-sized backing buffer if none exists and are not checked against
		// the logical length.
		return IOBuffer.getByte(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type unsigned byte at a specified position in the
	 * buffer as a positive int.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final int getUnsignedByte(final int index) {
		return IOBuffer.getUnsignedByte(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type char at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final char getChar(final int index) {
		return IOBuffer.getChar(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type short at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final short getShort(final int index) {
		return IOBuffer.getShort(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type unsigned short at a specified position in the
	 * buffer as a positive int.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final int getUnsignedShort(final int index) {
		return IOBuffer.getUnsignedShort(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type int at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final int getInt(final int index) {
		return IOBuffer.getInt(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type unsigned int at a specified position in the
	 * buffer as a positive long.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final long getUnsignedInt(final int index) {
		return IOBuffer.getUnsignedInt(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type float at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final float getFloat(final int index) {
		return IOBuffer.getFloat(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type long at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final long getLong(final int index) {
		return IOBuffer.getLong(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a value of type double at a specified position in the buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @return The value read.
	 */
	public final double getDouble(final int index) {
		return IOBuffer.getDouble(getBackingBufferAddrForRead(), offset + index);
	}

	/**
	 * Reads a UTF-8 sequence of the specified length starting at the specified
	 * index from this buffer.
	 * 
	 * @param index
	 *            The index of the value.
	 * @param length
	 *            The length of the sequence.
	 * @return The string read.
	 */
	public final String getString(final int index, final int length) {
		// Decodes length bytes as UTF-8. The length counts bytes, not chars.
		return IOBuffer.getUTF8CharSequence(getBackingBufferAddrForRead(), offset + index, length);
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final byte[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final char[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final short[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final int[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final float[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final long[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param array
	 *            The destination array into which to write items.
	 * @param arrayOffset
	 *            The index within the destination array at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final double[] array, final int arrayOffset, final int length) {
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, array, arrayOffset, length);
		return this;
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index. Nothing is read if the given buffer is this
	 * buffer's own backing byte buffer.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param buffer
	 *            The destination buffer into which to write items.
	 * @param bufferOffset
	 *            The index within the destination buffer at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final ByteBuffer buffer, final int bufferOffset, final int length) {
		// Reading into this buffer's own ByteBuffer is a no-op.
		if (iobuf != null && iobuf.getBufferUnsafe() == buffer)
			return this;
		IOBuffer.getTo(getBackingBufferAddrForRead(), offset + index, buffer, bufferOffset, length);
		return this;
	}

	/**
	 * Reads the specified number of bytes from this buffer into the specified
	 * buffer, starting at the specified buffer's current position.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param buffer
	 *            The destination buffer into which to write items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final ByteBuffer buffer, final int length) {
		return getTo(index, buffer, buffer.position(), length);
	}

	/**
	 * Reads the indexed items from this buffer into the specified destination
	 * at the specified index. Nothing is read if the given buffer is this
	 * buffer's backing buffer.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param buffer
	 *            The destination buffer into which to write items.
	 * @param bufferOffset
	 *            The index within the destination buffer at which to start
	 *            writing items.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final IOBuffer buffer, final int bufferOffset, final int length) {
		// Reading into this buffer's own backing IOBuffer is a no-op.
		if (iobuf == buffer)
			return this;
		IOBuffer.copy(getBackingBufferAddrForRead(), offset + index, buffer.getNativeAddress(), bufferOffset, length);
		return this;
	}

	/**
	 * Reads the specified number of bytes from this buffer into the specified
	 * destination address.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param addr
	 *            The native address to copy data to.
	 * @param addrOffset
	 *            The offset from the address to copy to.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getTo(final int index, final long addr, final int addrOffset, final int length) {
		// Copying to this buffer's own base address is skipped, whatever addrOffset is.
		if (this.iobufaddr == addr)
			return this;
		IOBuffer.copy(getBackingBufferAddrForRead(), offset + index, addr, addrOffset, length);
		return this;
	}

	/**
	 * Reads the specified number of bytes from this buffer into the specified
	 * destination address.
	 * 
	 * @param index
	 *            The index of the first item to read from the buffer.
	 * @param addr
	 *            The native address to copy data to.
	 * @param addrOffset
	 *            The offset from the address to copy to.
	 * @param length
	 *            The number of items to read.
	 * 
	 * @return This buffer.
	 */
	public final IOElasticBuffer getToNative(final int index, final long addr, final int addrOffset, final int length) {
		return getTo(index, addr, addrOffset, length);
	}

	// ======================================================
	// Misc
	// ======================================================

	/**
	 * Obtains this buffer's InputStream, positioned to read at the given index.
	 * 
	 * @param index
	 *            The index at which to start reading.
	 * @return The InputStream
	 */
	public final InputStream inputStream(final int index) {
		// The same stream instance is returned on every call, repositioned at index.
		return is().init(index);
	}

	/**
	 * Obtains this buffer's OutputStream, positioned to write at the given
	 * index.
	 * 
	 * @param index
	 *            The index at which to start writing.
	 * @return The OutputStream
	 */
	public final OutputStream outputStream(final int index) {
		// The same stream instance is returned on every call. Writing through it grows the length
		// like a put does.
		return os().init(index);
	}

	/**
	 * Wipes the given range of the buffer by setting its bytes to 0.
	 * 
	 * @param index
	 *            The starting index.
	 * @param len
	 *            The number of bytes to wipe.
	 */
	public final void wipe(final int index, final int len) {
		// Wiping counts as a write. It forks copy-on-write data, throws on a read-only buffer, and
		// grows the length to index plus len.
		IOBuffer.wipe(getBackingBufferAddrForWrite(index + len), offset + index, len);
	}

	/**
	 * Dumps the contents between the specified index and length of this buffer
	 * as a string.
	 * 
	 * @param prefix
	 *            The prefix passed to the dump.
	 * @param index
	 *            The index at which to start dumping.
	 * @param len
	 *            The length of the data to dump.
	 * 
	 * @return The dump string.
	 */
	public final String dump(final String prefix, final int index, final int len) {
		IOBuffer iobuf = ensureBackingBufferExists();
		// The ByteBuffer taken here is always handed back in finally, even if the dump throws.
		ByteBuffer bytebuf = iobuf.takeBuffer();
		try {
			return UtlBuffer.dump(prefix, bytebuf, offset + index, len);
		} finally {
			iobuf.releaseBuffer();
		}
	}

	@Override
	public final String toString() {
		return "[buf=" + this.iobuf + ", offset=" + this.offset + ", length=" + this.length + ", ro=" + isReadOnly() + ", cow=" + isCopyOnWrite() + "]";
	}

	/**
	 * Supplies the initial backing buffer length.
	 */
	public static interface Sizer {
		/**
		 * This is called at most once per backing-buffer lifetime, and only while size is 0. Its
		 * value is then kept as the size.
		 */
		public int getInitialBufferLength();
	}

	/**
	 * Interface to implement when the contents of a new backing buffer need to
	 * be initialized at the time of creation.
	 */
	public interface Initializer {
		/**
		 * Action to perform to initialize the content of a newly created backing
		 * buffer.
		 */
		public void initializeBuffer();
	}
}
