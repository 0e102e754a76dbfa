package com.prilavia.io;

/**
 * Simple holder wrapping an {@link IOBuffer}, offset, length and an associated
 * timestamp.
 */
public final class IOBufferPacket {
	/** The buffer from which to read packet data. */
	public IOBuffer buf;
	/** The offset within the buffer from which the packet data starts. */
	public int offset;
	/** The length of this packet. */
	public int length;
	/**
	 * The IO timestamp associated with this packet.
	 */
	public long ioTs;

	/**
	 * Overwrites every field and returns this so a reused holder can be filled in one chained
	 * call. Nothing is validated, and the buffer reference is stored as given.
	 */
	public IOBufferPacket init(IOBuffer buf, int offset, int length, long ioTs) {
		this.buf = buf;
		this.offset = offset;
		this.length = length;
		this.ioTs = ioTs;
		return this;
	}

	/**
	 * Fills the holder with an IO timestamp of 0 when no timestamp is known.
	 */
	public IOBufferPacket init(IOBuffer buf, int offset, int length) {
		return init(buf, offset, length, 0);
	}
}
