package com.prilavia.config;

import java.util.Properties;

/**
 * {@link IConfigSimpleEntity} is a named entity holding one set of properties.
 */
public interface IConfigSimpleEntity {
	public String getName();

	public IConfigSimpleEntityContainer getContainer();

	/**
	 * Returns a copy of the entity's properties.
	 */
	public Properties getProperties();

	/**
	 * Returns defaultValue when the property is not set.
	 */
	public String getProperty(String name, String defaultValue);

	/**
	 * Sets a property; a null value removes it.
	 */
	public void setProperty(String name, String value) throws EConfigException;
}
