package com.prilavia.config;

import java.util.Iterator;
import java.util.Properties;

/**
 * {@link IConfigComplexEntity} is a named entity holding named sets of properties.
 */
public interface IConfigComplexEntity {
	/**
	 * The name given at creation: non-empty, without whitespace.
	 */
	public String getName();

	public IConfigComplexEntityContainer getContainer();

	/**
	 * Returns the names of the entity's property sets.
	 */
	public Iterator<String> names();

	/**
	 * Returns a copy of the named property set, or null when the entity has no set of that name.
	 */
	public Properties getProperties(String setName);

	/**
	 * Sets a property in the named set, creating the set on first use; a null value removes the
	 * property.
	 */
	public void setProperty(String setName, String name, String value) throws EConfigException;
}
