package com.prilavia.config;

/**
 * {@link IConfigRepository} is a config repository: containers of simple or complex entities, each
 * at an address such as "/configtool/plugins". Creates, sets and removes change a working copy,
 * which {@link #commit()} writes to durable storage.
 */
public interface IConfigRepository {
	/**
	 * Returns the descriptor the repository was opened or created with.
	 */
	public String getDescriptor();

	/**
	 * Creates a container; fails if the address is malformed or already holds a node.
	 */
	public IConfigSimpleEntityContainer createSimpleEntityContainer(String addr) throws EConfigException;

	/**
	 * Fails, as for simple containers, when the address is malformed or holds a node of either
	 * kind.
	 */
	public IConfigComplexEntityContainer createComplexEntityContainer(String addr) throws EConfigException;

	/**
	 * Returns the container at the address, or null when there is no node there or it is of the
	 * other kind.
	 */
	public IConfigSimpleEntityContainer getSimpleEntityContainer(String addr);

	/**
	 * Returns null when there is no node there or it is a simple container.
	 */
	public IConfigComplexEntityContainer getComplexEntityContainer(String addr);

	/**
	 * Removes the container at the address and returns it; returns null, removing nothing, when there
	 * is no node there or it is of the other kind.
	 */
	public IConfigSimpleEntityContainer removeSimpleEntityContainer(String addr) throws EConfigException;

	/**
	 * Returns null and removes nothing when there is no node there or it is a simple container.
	 */
	public IConfigComplexEntityContainer removeComplexEntityContainer(String addr) throws EConfigException;

	/**
	 * Visits every container whose address matches the pattern, in address order, each before its
	 * entities in name order. In the pattern "..." matches any text, "*" any text within one
	 * segment, and every other character itself.
	 */
	public void traverse(String pattern, IConfigTraversalCallback callback) throws EConfigException;

	/**
	 * Writes the working copy to durable storage in one step.
	 */
	public void commit() throws EConfigException;

	/**
	 * Returns every container, entity and property, one per line.
	 */
	@Override
	public String toString();
}
