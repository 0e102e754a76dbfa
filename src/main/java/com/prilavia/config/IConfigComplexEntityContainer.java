package com.prilavia.config;

/**
 * {@link IConfigComplexEntityContainer} is the repository node at one address that holds complex
 * entities by name.
 */
public interface IConfigComplexEntityContainer extends Iterable<IConfigComplexEntity> {
	/**
	 * The address in normal form, e.g. "/a/b" for a container created at "//a/b/".
	 */
	public String getAddress();

	/**
	 * Creates an entity; fails if the name is empty, holds whitespace or is already used.
	 */
	public IConfigComplexEntity createEntity(String name) throws EConfigException;

	/**
	 * Returns the named entity, or null when there is none.
	 */
	public IConfigComplexEntity getEntity(String name) throws EConfigException;

	/**
	 * Removes the named entity and returns it, or returns null when there is none.
	 */
	public IConfigComplexEntity removeEntity(String name) throws EConfigException;
}
