package com.prilavia.io;

/**
 * Interface marker indicating a construct is backed by an {@link IOBuffer}.
 */
public interface IIOBufferBackedEntity {
	/**
	 * Gets the IO buffer containing the construct's serialized data.
	 * 
	 * @return The IO buffer containing the construct's serialized data.
	 */
	public IOBuffer getSerializedBuffer();

	/**
	 * Gets the length of the serialized data in bytes within this buffer.
	 * 
	 * @return The length of the serialized data in bytes within this buffer.
	 */
	public int getSerializedBufferLength();
}
