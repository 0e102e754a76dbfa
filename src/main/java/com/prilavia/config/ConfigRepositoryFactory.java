package com.prilavia.config;

import com.prilavia.util.UtlFile;

import java.io.File;

/**
 * {@link ConfigRepositoryFactory} creates and opens file-backed config repositories. A descriptor is
 * a file path; "default" names the default repository, the file given by the property
 * nv.config.defaultrepository, or else ~/.nvx/config/default.repo.
 */
public final class ConfigRepositoryFactory {
	private static final String DEFAULT_DESCRIPTOR = "default";
	public static final String DEFAULT_REPOSITORY_PROPNAME = "nv.config.defaultrepository";

	private static final ConfigRepositoryFactory instance = new ConfigRepositoryFactory();

	private ConfigRepositoryFactory() {
	}

	public static ConfigRepositoryFactory getInstance() {
		return instance;
	}

	private static File fileOf(final String descriptor) {
		if (DEFAULT_DESCRIPTOR.equals(descriptor)) {
			final String home = System.getProperty("user.home");
			// The property overrides the built-in path; with user.home "/home/u" that path is
			// "/home/u/.nvx/config/default.repo". This path is not passed through expandPath.
			return new File(Config.getValue(DEFAULT_REPOSITORY_PROPNAME, home + File.separator + ".nvx" + File.separator + "config" + File.separator + "default.repo"));
		}
		// Any descriptor other than "default" is a path passed through expandPath.
		return new File(UtlFile.expandPath(descriptor));
	}

	/**
	 * Opens the default repository, or returns null when it does not exist.
	 */
	public IConfigRepository getDefaultRepository() throws EConfigException {
		// An entry there that is not a regular file makes openRepository throw rather than return
		// null.
		return fileOf(DEFAULT_DESCRIPTOR).exists() ? openRepository(DEFAULT_DESCRIPTOR) : null;
	}

	/**
	 * Creates an empty repository and writes it at once; fails if something exists there already.
	 */
	public IConfigRepository createRepository(final String descriptor) throws EConfigException {
		final File file = fileOf(descriptor);
		// exists() is also true for a directory, so a directory there fails too.
		if (file.exists()) {
			throw new EConfigException("repository '" + descriptor + "' already exists at '" + file.getAbsolutePath() + "'");
		}
		final FileConfigRepository repo = new FileConfigRepository(descriptor, file);
		// The commit writes a file with only the header line, so the repository exists on disk at
		// once.
		repo.commit();
		return repo;
	}

	/**
	 * Opens an existing repository; fails if it does not exist or cannot be read.
	 */
	public IConfigRepository openRepository(final String descriptor) throws EConfigException {
		final File file = fileOf(descriptor);
		// isFile() also rejects a directory at the path.
		if (!file.isFile()) {
			throw new EConfigException("repository '" + descriptor + "' does not exist at '" + file.getAbsolutePath() + "'");
		}
		final FileConfigRepository repo = new FileConfigRepository(descriptor, file);
		repo.load();
		return repo;
	}
}
