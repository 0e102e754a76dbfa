/*
 * Keeps a config repository as a map of address-keyed containers in memory and saves it as one
 * line of records per item in a single file. ConfigRepositoryFactory builds an instance and then
 * calls load() for an existing file or commit() for a new one; after that, the create, get, remove
 * and set calls change only the nodes map and the containers' entity maps, and the file changes
 * only when commit() writes every record again. load() replays the file through the same create
 * and set methods that callers use, so stored data passes the same address and name checks.
 * Containers, entities, sets and properties are all kept or written in sorted order, so commit()
 * output and traverse visits follow address order, then name order.
 */
package com.prilavia.config;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * {@link FileConfigRepository} is a config repository kept in one UTF-8 text file. The working copy
 * is held in memory; {@link #commit()} writes it whole to a temporary file and moves that over the
 * repository file. Each line of the file is one record of space-separated, URL-encoded tokens:
 * 
 * <pre>
 * simple-container  addr
 * simple-entity     addr entity
 * simple-property   addr entity prop value
 * complex-container addr
 * complex-entity    addr entity
 * complex-set       addr entity set
 * complex-property  addr entity set prop value
 * </pre>
 * 
 * An address is an absolute '/'-separated path of non-empty segments without whitespace; repeated
 * and trailing '/' are dropped. Entity names hold no whitespace either.
 */
final class FileConfigRepository implements IConfigRepository {
	private final String descriptor;
	private final File file;
	/**
	 * The working copy: each node, a {@link SimpleContainer} or a {@link ComplexContainer}, by address.
	 */
	private final TreeMap<String, Object> nodes = new TreeMap<String, Object>();

	/**
	 * Does not touch the file; the working copy starts empty until load() fills it or commit()
	 * writes it.
	 */
	FileConfigRepository(final String descriptor, final File file) {
		this.descriptor = descriptor;
		this.file = file;
	}

	/**
	 * A name is valid when it is non-null, non-empty and has no Character.isWhitespace char, so "a
	 * b" and "\t" both fail; this check covers address segments and entity names.
	 */
	private static boolean isName(final String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (Character.isWhitespace(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the address in normal form, or null when it is malformed.
	 */
	private static String normalize(final String addr) {
		// Only absolute addresses are accepted, so "a/b" is rejected before it is split.
		if (addr == null || !addr.startsWith("/")) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		// The leading '/' gives an empty first segment and split drops trailing empty strings, so
		// "//a//b/" yields "", "", "a", "", "b" and the normal form "/a/b".
		for (String segment : addr.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (!isName(segment)) {
				return null;
			}
			sb.append('/').append(segment);
		}
		// An address made only of slashes, such as "/" or "///", has no segments and counts as
		// malformed, so no container can sit at the root.
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * Looks up by normal form, so "/a/" and "/a" reach the same node; a malformed address gives
	 * null, not an exception.
	 */
	private Object node(final String addr) {
		final String address = normalize(addr);
		return address == null ? null : nodes.get(address);
	}

	/**
	 * Checks the normal form against nodes of both kinds, so a simple and a complex container can
	 * never share an address.
	 */
	private String freeAddress(final String addr) throws EConfigException {
		final String address = normalize(addr);
		if (address == null) {
			throw new EConfigException("Malformed address '" + addr + "'");
		}
		if (nodes.containsKey(address)) {
			throw new EConfigException("Address '" + address + "' already holds a node");
		}
		return address;
	}

	@Override
	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public IConfigSimpleEntityContainer createSimpleEntityContainer(final String addr) throws EConfigException {
		// The container stores the normalized address, which is also its key in nodes; the remove
		// methods depend on this to find the key again.
		final SimpleContainer container = new SimpleContainer(freeAddress(addr));
		nodes.put(container.address, container);
		return container;
	}

	@Override
	public IConfigComplexEntityContainer createComplexEntityContainer(final String addr) throws EConfigException {
		final ComplexContainer container = new ComplexContainer(freeAddress(addr));
		nodes.put(container.address, container);
		return container;
	}

	@Override
	public IConfigSimpleEntityContainer getSimpleEntityContainer(final String addr) {
		final Object node = node(addr);
		return node instanceof SimpleContainer ? (SimpleContainer) node : null;
	}

	@Override
	public IConfigComplexEntityContainer getComplexEntityContainer(final String addr) {
		final Object node = node(addr);
		return node instanceof ComplexContainer ? (ComplexContainer) node : null;
	}

	@Override
	public IConfigSimpleEntityContainer removeSimpleEntityContainer(final String addr) {
		final Object node = node(addr);
		if (!(node instanceof SimpleContainer)) {
			return null;
		}
		// Removes by the container's stored address rather than by addr, which may be in a
		// different form such as "/a//".
		nodes.remove(((SimpleContainer) node).address);
		return (SimpleContainer) node;
	}

	@Override
	public IConfigComplexEntityContainer removeComplexEntityContainer(final String addr) {
		final Object node = node(addr);
		if (!(node instanceof ComplexContainer)) {
			return null;
		}
		nodes.remove(((ComplexContainer) node).address);
		return (ComplexContainer) node;
	}

	@Override
	public void traverse(final String pattern, final IConfigTraversalCallback callback) {
		final StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			if (pattern.startsWith("...", i)) {
				regex.append(".*");
				// Skips the next two dots; the loop's own increment then moves past the third.
				i += 2;
			}
			else if (pattern.charAt(i) == '*') {
				regex.append("[^/]*");
			}
			else {
				regex.append(Pattern.quote(pattern.substring(i, i + 1)));
			}
		}
		// matches() requires the whole address to match, not just a prefix, so "/a" does not match
		// "/ab".
		final Pattern matcher = Pattern.compile(regex.toString());
		// Iterates over a copy of the containers, so a callback that adds or removes containers
		// does not break the loop or change which ones this call visits.
		for (Object node : new ArrayList<Object>(nodes.values())) {
			if (node instanceof SimpleContainer) {
				final SimpleContainer container = (SimpleContainer) node;
				if (matcher.matcher(container.address).matches()) {
					callback.onSimpleEntityContainer(container);
					for (IConfigSimpleEntity entity : container) {
						callback.onSimpleEntity(entity);
					}
				}
			}
			else {
				final ComplexContainer container = (ComplexContainer) node;
				if (matcher.matcher(container.address).matches()) {
					callback.onComplexEntityContainer(container);
					for (IConfigComplexEntity entity : container) {
						callback.onComplexEntity(entity);
					}
				}
			}
		}
	}

	/**
	 * Each token is URL-encoded in UTF-8, so spaces, newlines and '%' inside a value cannot split
	 * the line or the record; load() decodes them again.
	 */
	private static void record(final StringBuilder sb, final String kind, final String... tokens) {
		sb.append(kind);
		for (String token : tokens) {
			sb.append(' ').append(URLEncoder.encode(token, StandardCharsets.UTF_8));
		}
		sb.append('\n');
	}

	@Override
	public void commit() throws EConfigException {
		// The whole file is built in memory before anything is written; load() skips the leading
		// '#' line.
		final StringBuilder sb = new StringBuilder("# config repository\n");
		for (Object node : nodes.values()) {
			if (node instanceof SimpleContainer) {
				final SimpleContainer container = (SimpleContainer) node;
				record(sb, "simple-container", container.address);
				// Entities come out of the TreeMap in name order and properties are sorted through
				// a TreeSet, so the same working copy always gives the same text.
				for (SimpleEntity entity : container.entities.values()) {
					record(sb, "simple-entity", container.address, entity.name);
					for (String prop : new TreeSet<String>(entity.props.stringPropertyNames())) {
						record(sb, "simple-property", container.address, entity.name, prop, entity.props.getProperty(prop));
					}
				}
			}
			else {
				final ComplexContainer container = (ComplexContainer) node;
				record(sb, "complex-container", container.address);
				for (ComplexEntity entity : container.entities.values()) {
					record(sb, "complex-entity", container.address, entity.name);
					// A set with no properties still gets its complex-set record, so it survives a
					// reload.
					for (String set : entity.sets.keySet()) {
						final Properties props = entity.sets.get(set);
						record(sb, "complex-set", container.address, entity.name, set);
						for (String prop : new TreeSet<String>(props.stringPropertyNames())) {
							record(sb, "complex-property", container.address, entity.name, set, prop, props.getProperty(prop));
						}
					}
				}
			}
		}
		// The text goes to a sibling ".tmp" file that is then moved over the repository file with
		// ATOMIC_MOVE, so a reader sees either the old file or the whole new one; on a failed
		// write or move the temp file is deleted and the repository file is left as it was.
		final File tmp = new File(file.getPath() + ".tmp");
		try {
			// getAbsoluteFile gives a relative path such as "my.repo" the working directory as its
			// parent; mkdirs makes any missing directories for a first commit, and if it cannot,
			// Files.write fails and the error is reported below.
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			tmp.delete();
			throw new EConfigException("Cannot write repository '" + descriptor + "' to '" + file.getAbsolutePath() + "' [" + e + "]", e);
		}
	}

	/**
	 * Finds an entity in a container of either kind and throws instead of returning null, so
	 * load() can report the line; the caller casts to the kind its record expects, and a mismatch
	 * raises ClassCastException, which load() also wraps.
	 */
	private Object entity(final String addr, final String name) throws EConfigException {
		final Object node = node(addr);
		final Object entity = node instanceof SimpleContainer ? ((SimpleContainer) node).entities.get(name) : node instanceof ComplexContainer ? ((ComplexContainer) node).entities.get(name) : null;
		if (entity == null) {
			throw new EConfigException("No entity '" + name + "' at '" + addr + "'");
		}
		return entity;
	}

	/**
	 * Reads the working copy from the repository file.
	 */
	void load() throws EConfigException {
		// Counts every line, blanks and comments included, so the reported number matches the
		// file's line.
		int lineNo = 0;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				lineNo++;
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// The -1 limit keeps trailing empty tokens: the line for a property with an empty
				// value, "simple-property /a e p " with nothing after the last space, splits into
				// 5 tokens, the last one empty, and would otherwise yield 4 and match no record.
				final String[] t = line.split(" ", -1);
				for (int i = 1; i < t.length; i++) {
					// Token 0, the record kind, is never encoded and so is left as it is.
					t[i] = URLDecoder.decode(t[i], StandardCharsets.UTF_8);
				}
				// Pairing the kind with the token count means "simple-entity /a", which lacks a
				// name, becomes "simple-entity/2" and ends at "Unknown record".
				final String kind = t[0] + "/" + t.length;
				if (kind.equals("simple-container/2")) {
					// Replaying through the public create methods means a malformed or repeated
					// address in the file fails the load just as it would for a caller.
					createSimpleEntityContainer(t[1]);
				}
				else if (kind.equals("complex-container/2")) {
					createComplexEntityContainer(t[1]);
				}
				else if (kind.equals("simple-entity/3")) {
					// Records must come in file order, a container before its entities and an
					// entity before its properties, which is the order commit() writes them in.
					final IConfigSimpleEntityContainer container = getSimpleEntityContainer(t[1]);
					if (container == null) {
						throw new EConfigException("No simple entity container at '" + t[1] + "'");
					}
					container.createEntity(t[2]);
				}
				else if (kind.equals("complex-entity/3")) {
					final IConfigComplexEntityContainer container = getComplexEntityContainer(t[1]);
					if (container == null) {
						throw new EConfigException("No complex entity container at '" + t[1] + "'");
					}
					container.createEntity(t[2]);
				}
				else if (kind.equals("simple-property/5")) {
					((SimpleEntity) entity(t[1], t[2])).setProperty(t[3], t[4]);
				}
				else if (kind.equals("complex-set/4")) {
					((ComplexEntity) entity(t[1], t[2])).sets.putIfAbsent(t[3], new Properties());
				}
				else if (kind.equals("complex-property/6")) {
					((ComplexEntity) entity(t[1], t[2])).setProperty(t[3], t[4], t[5]);
				}
				else {
					throw new EConfigException("Unknown record");
				}
			}
		}
		catch (IOException | RuntimeException | EConfigException e) {
			// Wraps the load's own EConfigExceptions, IO errors, bad %-escapes from URLDecoder and
			// cast failures alike, adding the descriptor, path and line number when a line was
			// reached.
			throw new EConfigException("Cannot read repository '" + descriptor + "' from '" + file.getAbsolutePath() + "'" + (lineNo > 0 ? " at line " + lineNo : "") + " [" + e + "]", e);
		}
	}

	private static String sorted(final Properties props) {
		// Copying into a TreeMap lists properties in key order rather than in the order Properties
		// holds them.
		return new TreeMap<Object, Object>(props).toString();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Config Repository [" + descriptor + "]");
		for (Object node : nodes.values()) {
			sb.append("\n  ").append(node);
			if (node instanceof SimpleContainer) {
				for (SimpleEntity entity : ((SimpleContainer) node).entities.values()) {
					sb.append("\n    ").append(entity).append(' ').append(sorted(entity.props));
				}
			}
			else {
				for (ComplexEntity entity : ((ComplexContainer) node).entities.values()) {
					sb.append("\n    ").append(entity);
					for (String set : entity.sets.keySet()) {
						sb.append("\n      <").append(set).append("> ").append(sorted(entity.sets.get(set)));
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * What both kinds of container hold: their address and their entities by name.
	 */
	private abstract static class Container<E> {
		/**
		 * Used only as the label in toString.
		 */
		final String kind;
		/**
		 * The normalized form, the same string as this container's key in nodes.
		 */
		final String address;
		final TreeMap<String, E> entities = new TreeMap<String, E>();

		Container(final String kind, final String address) {
			this.kind = kind;
			this.address = address;
		}

		/**
		 * Called by createEntity only after the name has passed its checks.
		 */
		abstract E newEntity(String name);

		public String getAddress() {
			return address;
		}

		public E createEntity(final String name) throws EConfigException {
			// Names follow the same whitespace rule as address segments, and a duplicate fails
			// instead of replacing, so load() also rejects a file that lists one entity twice.
			if (!isName(name)) {
				throw new EConfigException("Invalid entity name '" + name + "'");
			}
			if (entities.containsKey(name)) {
				throw new EConfigException("Entity '" + name + "' already exists in container at '" + address + "'");
			}
			final E entity = newEntity(name);
			entities.put(name, entity);
			return entity;
		}

		public E getEntity(final String name) {
			// A null name returns null rather than reaching TreeMap, which throws on a null key
			// under natural ordering.
			return name == null ? null : entities.get(name);
		}

		public E removeEntity(final String name) {
			return name == null ? null : entities.remove(name);
		}

		@Override
		public String toString() {
			return kind + " [address=" + address + ", entities=" + entities.size() + "]";
		}
	}

	private static final class SimpleContainer extends Container<SimpleEntity> implements IConfigSimpleEntityContainer {
		SimpleContainer(final String address) {
			super("SimpleEntityContainer", address);
		}

		@Override
		SimpleEntity newEntity(final String name) {
			return new SimpleEntity(name, this);
		}

		@Override
		public Iterator<IConfigSimpleEntity> iterator() {
			// Iterates over a copy, so removing entities during the loop cannot throw
			// ConcurrentModificationException, and the iterator's remove changes only the copy.
			return new ArrayList<IConfigSimpleEntity>(entities.values()).iterator();
		}
	}

	private static final class ComplexContainer extends Container<ComplexEntity> implements IConfigComplexEntityContainer {
		ComplexContainer(final String address) {
			super("ComplexEntityContainer", address);
		}

		@Override
		ComplexEntity newEntity(final String name) {
			return new ComplexEntity(name, this);
		}

		@Override
		public Iterator<IConfigComplexEntity> iterator() {
			return new ArrayList<IConfigComplexEntity>(entities.values()).iterator();
		}
	}

	private static final class SimpleEntity implements IConfigSimpleEntity {
		final String name;
		final SimpleContainer container;
		/**
		 * Holds only strings set through setProperty; a null value removes the key, since
		 * Properties cannot store null.
		 */
		final Properties props = new Properties();

		SimpleEntity(final String name, final SimpleContainer container) {
			this.name = name;
			this.container = container;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IConfigSimpleEntityContainer getContainer() {
			return container;
		}

		@Override
		public Properties getProperties() {
			// Returns a clone, so changes made by the caller do not reach the working copy;
			// changes must go through setProperty.
			return (Properties) props.clone();
		}

		@Override
		public String getProperty(final String name, final String defaultValue) {
			return props.getProperty(name, defaultValue);
		}

		@Override
		public void setProperty(final String name, final String value) {
			if (value == null) {
				props.remove(name);
			}
			else {
				props.setProperty(name, value);
			}
		}

		@Override
		public String toString() {
			return "SimpleEntity [name=" + name + ", container=" + container.address + "]";
		}
	}

	private static final class ComplexEntity implements IConfigComplexEntity {
		final String name;
		final ComplexContainer container;
		/**
		 * Set name to properties, sorted so names(), commit() and toString list sets in name
		 * order.
		 */
		final TreeMap<String, Properties> sets = new TreeMap<String, Properties>();

		ComplexEntity(final String name, final ComplexContainer container) {
			this.name = name;
			this.container = container;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public IConfigComplexEntityContainer getContainer() {
			return container;
		}

		@Override
		public Iterator<String> names() {
			// Returns a snapshot of the set names, so the iterator's remove does not delete a set.
			return new ArrayList<String>(sets.keySet()).iterator();
		}

		@Override
		public Properties getProperties(final String setName) {
			final Properties props = sets.get(setName);
			return props == null ? null : (Properties) props.clone();
		}

		@Override
		public void setProperty(final String setName, final String name, final String value) {
			// A null value only removes: it never creates a missing set, and a set it empties
			// stays in the map.
			Properties props = sets.get(setName);
			if (value == null) {
				if (props != null) {
					props.remove(name);
				}
				return;
			}
			// A set is created on its first non-null value.
			if (props == null) {
				props = new Properties();
				sets.put(setName, props);
			}
			props.setProperty(name, value);
		}

		@Override
		public String toString() {
			return "ComplexEntity [name=" + name + ", container=" + container.address + "]";
		}
	}
}
