package com.prilavia.config;

/**
 * {@link IConfigTraversalCallback} is called by {@link IConfigRepository#traverse} for each container,
 * and after it for each of the container's entities.
 */
public interface IConfigTraversalCallback {
	/**
	 * Called before onSimpleEntity is called for each of the container's entities.
	 */
	public void onSimpleEntityContainer(IConfigSimpleEntityContainer container);

	/**
	 * Called before onComplexEntity is called for each of the container's entities.
	 */
	public void onComplexEntityContainer(IConfigComplexEntityContainer container);

	public void onSimpleEntity(IConfigSimpleEntity entity);

	public void onComplexEntity(IConfigComplexEntity entity);
}
