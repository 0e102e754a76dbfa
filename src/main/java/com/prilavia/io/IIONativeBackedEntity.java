package com.prilavia.io;

/**
 * Implemented by constructs whose serialized form lives at a native address rather than in an
 * IOBuffer. The serialized length never exceeds the backing capacity.
 */
public interface IIONativeBackedEntity {
	/**
	 * Gets the native address of the serialized buffer.
	 * 
	 * @return the native address of the serialized buffer.
	 */
	public long getSerializedBuffer();

	/**
	 * Gets the length of the serialized data in bytes within this buffer (i.e.
	 * <= {@link #getSerializedBufferCapacity()}.
	 * 
	 * @return The length of the serialized data in bytes within this buffer.
	 */
	public int getSerializedBufferLength();

	/**
	 * Gets the capacity of the backing buffer this native is in.
	 * 
	 * @return the physical length of the backing buffer this native is in.
	 */
	public int getSerializedBufferCapacity();
}
