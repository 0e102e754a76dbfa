package com.prilavia.io;

/**
 * Simple holder wrapping a native address, offset, length and an associated
 * timestamp.
 */
public final class IONativePacket {
	/** The native address from which to read packet data. */
	public long addr;
	/** The offset from the address at which the packet data starts. */
	public int offset;
	/** The length of this packet. */
	public int length;
	/**
	 * The IO timestamp associated with this packet.
	 */
	public long ioTs;

	/**
	 * Overwrites every field and returns this for chained reuse. Nothing is validated or copied.
	 */
	public IONativePacket init(long addr, int offset, int length, long ioTs) {
		this.addr = addr;
		this.offset = offset;
		this.length = length;
		this.ioTs = ioTs;
		return this;
	}

	/**
	 * Fills the holder with an IO timestamp of 0 when none is available.
	 */
	public IONativePacket init(long addr, int offset, int length) {
		return init(addr, offset, length, 0);
	}
}
