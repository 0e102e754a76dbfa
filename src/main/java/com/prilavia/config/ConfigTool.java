/*
 * Provides an interactive console for inspecting and editing a configuration repository. Each
 * inner Command subclass pairs one keyword with a run method that checks the argument count and a
 * do-method that calls the repository held in the outer instance's repo field. Each do-method
 * catches every exception and logs it, so a failed command never ends the session. The
 * constructors create the InteractiveTool, register all commands through init, and then pick or
 * accept a repository; the descriptor-based constructor also loads plugin classes listed in the
 * repository. Editing commands never call commit themselves, and repo_scriptify writes a script of
 * these same commands that can be replayed.
 */
package com.prilavia.config;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlText;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * The outer instance owns the interactive tool and the repository. Every command is a non-static
 * inner class, so it reads repo and the inherited tracer of its enclosing ConfigTool each time it
 * runs, not when it is built.
 */
public class ConfigTool extends ConfigObject
{
	// ********** Interactive Tool *******************
	private final InteractiveTool interactiveTool;
	/**
	 * Assigned once in a constructor, after init has already registered the commands. This order
	 * works because commands only read repo when they are run, which happens after construction
	 * completes.
	 */
	private final IConfigRepository repo;
	
	// ********** Command Classes ********************
	public final class CreateSimpleEntityContainer extends Command
	{
		/**
		 * Logs the request, asks the repository to create the container at addr, and logs either
		 * success or the caught exception. No commit happens here, which is why the success
		 * message reminds the user to run repo_commit.
		 */
		public final void doCreate(String addr)
		{
			tracer.log("Creating new simple entity container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				repo.createSimpleEntityContainer(addr);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		/**
		 * Exactly one argument is accepted; any other count logs a SEVERE syntax error and changes
		 * nothing. With args {"/app"} this calls doCreate("/app").
		 */
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_create_simple_entity_container <addr>", Tracer.Level.SEVERE);
			else
				doCreate(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			// This is the word the interactive tool matches to dispatch to this command. Scriptify
			// writes the same word into generated scripts, so renaming it would stop existing
			// scripts from replaying.
			return new String[] {"repo_create_simple_entity_container"};
		}

		@Override
		public final void help() 
		{
			// Help text goes straight to System.out rather than through the tracer, so it does not
			// depend on the trace level.
			System.out.println("repo_create_simple_entity_container");
			System.out.println("  Creates a new simple entity container in the repository");		
		}
	}
	
	public final class CreateComplexEntityContainer extends Command
	{
		/**
		 * Same flow as the simple container variant, but calls createComplexEntityContainer, so
		 * the node is created as the complex kind.
		 */
		public final void doCreate(String addr)
		{
			tracer.log("Creating new complex entity container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				repo.createComplexEntityContainer(addr);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			// One argument only; for example, args {"/svc"} calls doCreate("/svc").
			if (args.length != 1)
				tracer.log("Syntax error: repo_create_complex_entity_container <addr>", Tracer.Level.SEVERE);
			else
				doCreate(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_create_complex_entity_container"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_create_complex_entity_container");
			System.out.println("  Creates a new complex entity container in the repository");		
		}
	}
	
	public final class CreateSimpleEntity extends Command
	{
		/**
		 * Looks up the container first and creates the entity through the container, so the
		 * container must already exist before entities can be added to it.
		 */
		public final void doCreate(String addr, String name)
		{
			tracer.log("Creating new simple entity '" + name + "' in container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(addr);
				// A null lookup is turned into an EConfigException so the shared catch block
				// reports it. The message treats null as "the node is not a simple entity
				// container".
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				container.createEntity(name);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			// Takes the container address and then the entity name, in that order: args
			// {"/app","e1"} calls doCreate("/app","e1").
			if (args.length != 2)
				tracer.log("Syntax error: repo_create_simple_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doCreate(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_create_simple_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_create_simple_entity");
			System.out.println("  Creates a new simple entity in the repository");		
		}
	}
	
	public final class CreateComplexEntity extends Command
	{
		public final void doCreate(String addr, String name)
		{
			tracer.log("Creating new complex entity '" + name + "' in container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				// Uses the complex-container lookup, so passing the address of a simple container
				// yields null and is reported as a failure.
				final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");
				container.createEntity(name);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 2)
				tracer.log("Syntax error: repo_create_complex_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doCreate(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_create_complex_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_create_complex_entity");
			System.out.println("  Creates a new complex entity in the repository");		
		}
	}

	public final class SetSimpleEntityProperty extends Command
	{
		/**
		 * Resolves the container and then the entity. Each missing step becomes an
		 * EConfigException with its own message, so the log shows which level of the lookup
		 * failed.
		 */
		public final void doSet(String addr, String entityname, String propname, String propval)
		{
			tracer.log("Setting " + propname + "=" + propval + " in simple entity '" + entityname + "' at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				
				// A null result means no entity has that name.
				final IConfigSimpleEntity entity = container.getEntity(entityname);
				if (entity == null)
					throw new EConfigException("No entity of name '" + entityname + "' in simple entity container at '" + addr + "'");
				
				// Reached only when both the container and the entity exist. The value may be null
				// when the command was given three arguments.
				entity.setProperty(propname, propval);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			// Three arguments pass a null value and four pass args[3]. For example, args
			// {"/a","e1","color"} calls doSet("/a","e1","color",null), and the log line shows
			// color=null.
			if (args.length != 3 && args.length != 4)
				tracer.log("Syntax error: repo_set_simple_entity_property <containeraddr> <entityname> <propname> [propval]", Tracer.Level.SEVERE);
			else
				doSet(args[0], args[1], args[2], args.length == 3 ? null : args[3]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_set_simple_entity_property"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_set_simple_entity_property");
			System.out.println("  Set a property value in a simple entity in the repository");		
		}
	}

	public final class SetComplexEntityProperty extends Command
	{
		public final void doSet(String addr, String entityname, String setname, String propname, String propval)
		{
			// The log line has the form propname=propval@setname, so the named property set
			// appears after the at sign.
			tracer.log("Setting " + propname + "=" + propval + "@" + setname + " in complex entity '" + entityname + "' at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");

				final IConfigComplexEntity entity = container.getEntity(entityname);
				if (entity == null)
					throw new EConfigException("No entity of name '" + entityname + "' in complex entity container at '" + addr + "'");

				// Complex entities hold several named property sets; setname selects which set
				// receives the property.
				entity.setProperty(setname, propname, propval);
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			// Four arguments pass a null value and five pass args[4]. For example, args
			// {"/a","e1","s1","k","v"} calls doSet("/a","e1","s1","k","v").
			if (args.length != 4 && args.length != 5)
				tracer.log("Syntax error: repo_set_complex_entity_property <containeraddr> <entityname> <setname> <propname> <propval>", Tracer.Level.SEVERE);
			else
				doSet(args[0], args[1], args[2], args[3], args.length == 4 ? null : args[4]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_set_complex_entity_property"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_set_complex_entity_property");
			System.out.println("  Set a property value in a complex entity in the repository");		
		}
	}
	
	public final class DeleteSimpleEntity extends Command
	{
		public final void doDelete(String addr, String name)
		{
			tracer.log("Deleting simple entity '" + name + "' from container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				// A null return from removeEntity is taken to mean the name was absent. Deleting a
				// missing entity is therefore logged as a failure instead of silently succeeding.
				if (container.removeEntity(name) == null)
					throw new EConfigException("Entity of name '" + name + "' does not exist in specified container");
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 2)
				tracer.log("Syntax error: repo_delete_simple_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doDelete(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_delete_simple_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_delete_simple_entity");
			System.out.println("  Deletes a new simple entity in the repository");		
		}
	}

	public final class DeleteComplexEntity extends Command
	{
		public final void doDelete(String addr, String name)
		{
			tracer.log("Deleting complex entity '" + name + "' from container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");
				// Same rule as the simple variant: a null removal result is reported as a missing
				// entity.
				if (container.removeEntity(name) == null)
					throw new EConfigException("Entity of name '" + name + "' does not exist in specified container");
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 2)
				tracer.log("Syntax error: repo_delete_complex_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doDelete(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_delete_complex_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_delete_complex_entity");
			System.out.println("  Deletes a new complex entity in the repository");		
		}
	}
		
	public final class DeleteSimpleEntityContainer extends Command
	{
		public final void doDelete(String addr)
		{
			tracer.log("Deleting simple entity container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				// Removal and the kind check happen in a single call. A null result is reported as
				// the node not being a simple entity container.
				final IConfigSimpleEntityContainer container = repo.removeSimpleEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_delete_simple_entity_container <addr>", Tracer.Level.SEVERE);
			else
				doDelete(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_delete_simple_entity_container"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_delete_simple_entity_container");
			System.out.println("  Deletes a simple entity container from the repository");		
		}
	}
	
	public final class DeleteComplexEntityContainer extends Command
	{
		public final void doDelete(String addr)
		{
			tracer.log("Deleting complex entity container at '" + addr + "'...", Tracer.Level.INFO);
			try
			{
				// A null return covers both a missing node and a node of the wrong kind; both
				// produce the same message.
				final IConfigComplexEntityContainer container = repo.removeComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");
				
				tracer.log("Success. Execute 'repo_commit' to commit to durable storage.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_delete_complex_entity_container <addr>", Tracer.Level.SEVERE);
			else
				doDelete(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_delete_complex_entity_container"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_delete_complex_entity_container");
			System.out.println("  Deletes a complex entity container from the repository");		
		}
	}
	
	public final class DumpSimpleEntityContainer extends Command
	{
		public final void doDump(String addr)
		{
			// The header is printed before the lookup, so it appears even when the lookup then
			// fails and the failure is logged through the tracer.
			System.out.println("Simple entity container at '" + addr + "'...");
			try
			{
				final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				
				// Prints the container's toString, then each entity name inside braces. The
				// container is iterated directly with a for-each loop, so it is Iterable over its
				// entities.
				System.out.println("..." + container);
				System.out.println(".....Entities");
				System.out.println(".....{");
				for (IConfigSimpleEntity entity : container)
					System.out.println("........" + entity.getName());
				System.out.println(".....}");
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_dump_simple_entity_container <containeraddr>", Tracer.Level.SEVERE);
			else
				doDump(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_dump_simple_entity_container"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_dump_simple_entity_container");
			System.out.println("  Dumps a simple entity container in the repository");		
		}
	}
	
	public final class DumpComplexEntityContainer extends Command
	{
		public final void doDump(String addr)
		{
			System.out.println("Complex entity container at '" + addr + "'...");
			try
			{
				final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");
				
				System.out.println("..." + container);
				System.out.println(".....Entities");
				System.out.println(".....{");
				// Same layout as the simple dump; only entity names are listed, not their
				// properties.
				for (IConfigComplexEntity entity : container)
					System.out.println("........" + entity.getName());
				System.out.println(".....}");
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_dump_complex_entity_container <containeraddr>", Tracer.Level.SEVERE);
			else
				doDump(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_dump_complex_entity_container"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_dump_complex_entity_container");
			System.out.println("  Dumps a complex entity container in the repository");		
		}
	}
	
	public final class DumpSimpleEntity extends Command
	{
		public final void doDump(String addr, String name)
		{
			System.out.println("Simple entity '" + name + "' in container at '" + addr + "'...");
			try
			{
				final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a simple entity container");
				
				final IConfigSimpleEntity entity = container.getEntity(name);
				if (entity == null)
					throw new EConfigException("No entity of name '" + name + "' in simple entity container at '" + addr + "'");
				
				System.out.println("..." + entity);
				// The property set is printed using Properties.toString, which gives its key=value
				// pairs inside braces.
				System.out.println(".....Property Set=" + entity.getProperties());
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 2)
				tracer.log("Syntax error: repo_dump_simple_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doDump(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_dump_simple_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_dump_simple_entity");
			System.out.println("  Dumps a new simple entity in the repository");		
		}
	}
	
	public final class DumpComplexEntity extends Command
	{
		public final void doDump(String addr, String name)
		{
			System.out.println("Complex entity '" + name + "' in container at '" + addr + "'...");
			try
			{
				final IConfigComplexEntityContainer container = repo.getComplexEntityContainer(addr);
				if (container == null)
					throw new EConfigException("Node at '" + addr + "' is not a complex entity container");
				
				final IConfigComplexEntity entity = container.getEntity(name);
				if (entity == null)
					throw new EConfigException("No entity of name '" + name + "' in complex entity container at '" + addr + "'");
				
				System.out.println("..." + entity);
				System.out.println(".....Property Sets:");
				// names() yields the entity's property set names. Each set is printed on its own
				// line as <setname> followed by that set's Properties.
				for (Iterator<String> iter = entity.names();iter.hasNext();)
				{
					final String setname = iter.next();
					final Properties props = entity.getProperties(setname);
					System.out.println(".......<" + setname + "> " + props);
				}
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 2)
				tracer.log("Syntax error: repo_dump_complex_entity <containeraddr> <entityname>", Tracer.Level.SEVERE);
			else
				doDump(args[0], args[1]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_dump_complex_entity"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_dump_complex_entity");
			System.out.println("  Dumps a new complex entity in the repository");		
		}
	}
	
	public final class Commit extends Command
	{
		public final void doCommit()
		{
			tracer.log("Committing changes to repository...", Tracer.Level.INFO);
			try
			{
				// This is the only place a command commits; every editing command above leaves its
				// change for this step.
				repo.commit();
				tracer.log("Success.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			// Takes no arguments; any extra token is a syntax error and nothing is committed.
			if (args.length != 0)
				tracer.log("Syntax error: repo_commit", Tracer.Level.SEVERE);
			else
				doCommit();
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_commit"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_commit");
			System.out.println("  Commits the repository to its durable storage.");		
		}
	}

	public final class Dump extends Command
	{
		public final void doDump()
		{
			try
			{
				// Relies on the repository's toString for the whole listing; the leading newline
				// separates it from the prompt line.
				System.out.println("\n" + repo.toString());
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 0)
				tracer.log("Syntax error: repo_dump", Tracer.Level.SEVERE);
			else
				doDump();
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_dump"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_dump");
			System.out.println("  Dumps the contents of the repository to stdout.");		
		}
	}
	
	public final class Scriptify extends Command
	{
		public final void doScriptify(String filename)
		{
			try
			{
				// The .xcs suffix is added only when missing: "backup" becomes "backup.xcs", while
				// "backup.xcs" stays as it is. A relative name resolves against the working
				// directory, as the absolute path in the next log line shows.
				final File file = new File(filename.endsWith(".xcs") ? filename : filename + ".xcs");
				tracer.log("Scriptifying repository to '" + file.getAbsolutePath() + "'...", Tracer.Level.INFO);
				// The tool refuses to overwrite an existing file, so scriptifying twice to the
				// same name fails the second time and leaves the first script untouched.
				if (file.exists())
					throw new IllegalArgumentException("script file already exists");
				if (file.isDirectory())
					throw new IllegalArgumentException("script file is a directory");
				
				// a bare file name has no parent directory to create
				if (file.getParentFile() != null)
					file.getParentFile().mkdirs();
				// PrintStream(File) creates the file. The header lines that follow record the
				// creation time and the repository descriptor.
				final PrintStream out = new PrintStream(file);
				out.println("// *****************************************************************");
				out.println("// ***** THIS FILE IS GENERATED BY THE X PLATFORM CONFIGURATION TOOL");
				out.println("// ******** Generated on   : " + new Date().toString());
				out.println("// ******** Generated from : " + repo.getDescriptor());
				out.println("// *****************************************************************");
				
				// traverse calls back for each container and entity it visits. Each callback
				// writes the command that recreates that node, using the same keywords and
				// argument order the commands above accept. Replay only succeeds if a container's
				// line comes before its entities' lines, because entity creation fails when the
				// container lookup returns null.
				repo.traverse("...", new IConfigTraversalCallback()
				{
					@Override
					public final void onSimpleEntityContainer(IConfigSimpleEntityContainer container) {
						// The address is quoted and escaped so it replays as a single argument.
						out.println("repo_create_simple_entity_container " + UtlText.quoteAndEscape(container.getAddress()));
					}
					
					@Override
					public final void onComplexEntityContainer(IConfigComplexEntityContainer container) {
						out.println("repo_create_complex_entity_container " + UtlText.quoteAndEscape(container.getAddress()));
					}
					
					@Override
					public final void onSimpleEntity(IConfigSimpleEntity entity) 
					{
						// Addresses, names and values are each quoted and escaped, so a value that
						// contains a space, quotes or nothing at all replays as one argument.
						out.println("repo_create_simple_entity " + UtlText.quoteAndEscape(entity.getContainer().getAddress()) + " " + UtlText.quoteAndEscape(entity.getName()));
						// Each property becomes one repo_set_simple_entity_property line carrying
						// four arguments. stringPropertyNames also includes keys from the
						// Properties defaults and skips keys or values that are not Strings.
						Properties props = entity.getProperties();
						for (String propname : props.stringPropertyNames())
							out.println("repo_set_simple_entity_property " + UtlText.quoteAndEscape(entity.getContainer().getAddress()) + " " + UtlText.quoteAndEscape(entity.getName()) + " " + UtlText.quoteAndEscape(propname) + " " + UtlText.quoteAndEscape(props.getProperty(propname)));
					}
					
					@Override
					public final void onComplexEntity(IConfigComplexEntity entity) 
					{
						out.println("repo_create_complex_entity " + UtlText.quoteAndEscape(entity.getContainer().getAddress()) + " " + UtlText.quoteAndEscape(entity.getName()));
						
						// Walks every property set and every property in it, writing one
						// five-argument repo_set_complex_entity_property line for each. For
						// example, set s1 with k=v yields address, entity, "s1", "k", "v".
						for (Iterator<String> iter = entity.names();iter.hasNext();)
						{
							final String setname = iter.next();
							Properties props = entity.getProperties(setname);
							for (String propname : props.stringPropertyNames())
								out.println("repo_set_complex_entity_property " + UtlText.quoteAndEscape(entity.getContainer().getAddress()) + " " + UtlText.quoteAndEscape(entity.getName()) + " " + UtlText.quoteAndEscape(setname) + " " + UtlText.quoteAndEscape(propname) + " " + UtlText.quoteAndEscape(props.getProperty(propname)));
						}
					}
				});
				
				// A trailing repo_commit means replaying the script also persists what it
				// recreated.
				out.println("repo_commit");
				// Flushing before close ensures the buffered commands reach the file.
				out.flush();
				out.close();
			}
			catch (final Exception ex)
			{
				// The existing-file check, file creation, and traversal errors all end up here as
				// a single logged failure.
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final void run(String[] args) 
		{
			if (args.length != 1)
				tracer.log("Syntax error: repo_scriptify <filename>", Tracer.Level.SEVERE);
			else
				doScriptify(args[0]);
		}

		@Override
		public final String[] keywords() 
		{
			return new String[] {"repo_scriptify"};
		}

		@Override
		public final void help() 
		{
			System.out.println("repo_scriptify");
			System.out.println("  Reverse engineer a config repository into a configuration script.");		
		}
	}
	
	public final class Trace extends Command
	{
		@Override
		public final void run(String[] args) 
		{
			// One level name is required; the usage text lists the accepted spellings.
			if (args.length != 1)
			{
				tracer.log("Syntax error: trace <level>", Tracer.Level.SEVERE);
				tracer.log("   level=[off|severe|warn|info] ", Tracer.Level.SEVERE);
			}
			else
				doSetLevel(args[0]);
		}
		
		public final void doSetLevel(String level)
		{
			tracer.log("Setting trace level to '" + level + "'...", Tracer.Level.INFO);
			try
			{
				// Tracer.getLevel parses the text. If parsing throws, setLevel is never reached
				// and the current level stays in effect.
				tracer.setLevel(Tracer.getLevel(level));
				tracer.log("Success.", Tracer.Level.INFO);
			}
			catch (final Exception ex)
			{
				tracer.log("Failed [" + ex.toString() + "]", Tracer.Level.INFO);
			}
		}
		
		@Override
		public final String[] keywords() 
		{
			return new String[] {"trace"};
		}

		@Override
		public final void help() 
		{
			System.out.println("trace");
			System.out.println("  Set the tool trace level.");		
		}
	}

	// *********************************************************************************************
	
	private final void init(InteractiveTool interactiveTool, Tracer.Level traceLevel)
	{
        // Set Trace Level
        this.tracer.setLevel(traceLevel);
        
		// Register all commands
	    interactiveTool.registerCommand(new CreateSimpleEntityContainer());
	    // Each command is created as an inner instance of this ConfigTool, so all of them share
	    // its repo and tracer.
	    interactiveTool.registerCommand(new CreateComplexEntityContainer());
	    interactiveTool.registerCommand(new CreateSimpleEntity());
	    interactiveTool.registerCommand(new CreateComplexEntity());
	    interactiveTool.registerCommand(new SetSimpleEntityProperty());
	    interactiveTool.registerCommand(new SetComplexEntityProperty());
	    interactiveTool.registerCommand(new DeleteSimpleEntity());
	    interactiveTool.registerCommand(new DeleteComplexEntity());
	    interactiveTool.registerCommand(new DeleteSimpleEntityContainer());
	    interactiveTool.registerCommand(new DeleteComplexEntityContainer());
	    interactiveTool.registerCommand(new DumpSimpleEntityContainer());
	    interactiveTool.registerCommand(new DumpComplexEntityContainer());
	    interactiveTool.registerCommand(new DumpSimpleEntity());
	    interactiveTool.registerCommand(new DumpComplexEntity());
	    interactiveTool.registerCommand(new Commit());
	    interactiveTool.registerCommand(new Dump());
	    interactiveTool.registerCommand(new Scriptify());
	    interactiveTool.registerCommand(new Trace());
	}
	
	/**
	 * Steps run in this order: build the tool and register commands, choose the repository, assign
	 * repo, then load plugins. loadPlugins reads repo, so it must stay after the assignment.
	 */
	protected ConfigTool(String configDescriptor, boolean createRepo, Tracer.Level traceLevel) throws Exception
	{
		super();
		
		// Set up the interactive tool
		this.interactiveTool = new InteractiveTool("Config Tool", null, ManifestProductInfo.loadProductInfo("nvx-hummingbird"));
        // init sets the trace level before the constructor logs anything about repository
        // selection.
        init(interactiveTool, traceLevel);
	    
	    // Working repository
	    IConfigRepository localRepo = null;

	    // Determine if we should use default repo or open a named repository
	    final boolean useDefaultRepo = configDescriptor == null;
	    
	    // A null descriptor means "use the default repository", which cannot also be created. So
	    // (null, true) is rejected before the factory is used.
	    if (createRepo && useDefaultRepo)
	    	throw new IllegalArgumentException("cannot specify 'create repo' with 'use default repo'");
	    
	    final ConfigRepositoryFactory repoFactory = ConfigRepositoryFactory.getInstance();
	    
	    if (configDescriptor == null)
	    	tracer.log("Repository not specified. Using default repository", Tracer.Level.INFO);
	    
	    // Selection works like this: a null descriptor gives getDefaultRepository(); ("cfg", true)
	    // gives createRepository("cfg"); ("cfg", false) gives openRepository("cfg").
	    localRepo = useDefaultRepo ? repoFactory.getDefaultRepository()
	    	: createRepo ? repoFactory.createRepository(configDescriptor) 
	    	: repoFactory.openRepository(configDescriptor);
	    	
	    // A null factory result stops construction, so repo is never null once the constructor
	    // finishes.
	    if (localRepo == null)
	    	throw new Exception("No repository to work with (no repository specified and durable local repository does not exist)");
	    
	    this.repo = localRepo;
	    
	    // Load any plugins specified in the config repo
	    loadPlugins();
	}
	
	/**
	 * Wraps a repository that is already built. Unlike the descriptor constructor, it does not
	 * call loadPlugins, so a caller that wants plugins calls loadPlugins after construction.
	 */
	public ConfigTool(IConfigRepository repo, Tracer.Level traceLevel) throws Exception
	{
		super();
		
		this.interactiveTool = new InteractiveTool("Config Tool", null, ManifestProductInfo.loadProductInfo("nvx-rumi-core"));
        init(interactiveTool, traceLevel);

        // This check runs after init has registered the commands, but before repo is assigned.
        if (repo == null)
        	throw new IllegalArgumentException("repository cannot be null");
	
        this.repo = repo;
	}
	
	public ConfigTool(String configDescriptor, boolean createRepo) throws Exception
	{
		// Defaults the trace level to INFO and delegates every other step to the protected
		// constructor.
		this(configDescriptor, createRepo, Tracer.Level.INFO);
	}
	
	/**
	 * Reads plugin entries from the repository and hands each plugin class the tool, the
	 * repository and the tracer. Every failure is logged at INFO and the loop moves on to the next
	 * entry, so one broken plugin does not stop the others.
	 */
	public final void loadPlugins()
	{
		// If this container is absent, the lookup returns null and no plugins are loaded.
		final IConfigSimpleEntityContainer plugins = repo.getSimpleEntityContainer("/configtool/plugins");
		if (plugins != null)
		{
			for (Iterator<IConfigSimpleEntity> iter = plugins.iterator(); iter.hasNext();)
			{
				final IConfigSimpleEntity entity = iter.next();
				
				tracer.log("\n**** " + entity.getName() + " ****", Tracer.Level.INFO);
				
				// Get class name
				String classname = entity.getProperty("Class", null);
				// An entry without a Class property is logged as corrupt and skipped.
				if (classname != null)
				{
					Class<?> pluginClass = null;
					try
					{
						// If loading fails, pluginClass stays null, and the checks below skip the
						// method lookup and the invocation for this entry.
						pluginClass = Class.forName(classname);
					}
					catch (final ClassNotFoundException ex)
					{
						tracer.log("Plugin class [" + classname + "] could not be found.", Tracer.Level.INFO);
					}
					catch (final UnsupportedClassVersionError ex)
					{
						tracer.log("Plugin class [" + classname + "] is not supported by this VM <version=" + System.getProperty("java.vm.version") + ">.", Tracer.Level.INFO);
					}
					
					// Instantiate the plugin passing the interactive tool, the config repository and the tracer
					Method create = null;
					if (pluginClass != null)
					{
						try
						{
							// Looks up a public method named create whose parameters are exactly
							// (InteractiveTool, IConfigRepository, Tracer). getMethod only finds
							// public methods, including inherited ones.
							create = pluginClass.getMethod("create", new Class<?>[] { Class.forName("com.prilavia.tools.interactive.InteractiveTool"), Class.forName("com.prilavia.config.IConfigRepository"), Class.forName("com.prilavia.trace.Tracer")});
						}
						catch (final ClassNotFoundException ex)
						{
							tracer.log("Failed to load com.prilavia.tools.interactive.InteractiveTool or com.prilavia.config.IConfigRepository during instantiation of plugin class [" + classname + "].", Tracer.Level.INFO);
						}
						catch (final SecurityException ex)
						{
							tracer.log("Access to instantiation method in plugin class [" + classname + "] is denied.", Tracer.Level.INFO);
						}
						catch (final NoSuchMethodException ex)
						{
							tracer.log("Instantiation method in plugin class [" + classname + "] could not be found.", Tracer.Level.INFO);
						}
					}
					
					if (create != null)
					{
						try
						{
							// Invoked with a null receiver, which reflection only allows for a
							// static method. The return value is discarded, so anything the plugin
							// does must happen through the three arguments it receives.
							create.invoke(null, new Object[] {interactiveTool, repo, tracer});
						}
						catch (final IllegalAccessException ex)
						{
							tracer.log("Access to instantiation method in plugin class [" + classname + "] is denied.", Tracer.Level.INFO);
						}
						catch (final InvocationTargetException ex)
						{
							// getCause reports the exception the plugin itself threw, rather than
							// the reflection wrapper.
							tracer.log("Instantiation method in plugin class [" + classname + "] returned with an exception [" + ex.getCause() + "].", Tracer.Level.INFO);
						}
					}	
				}
				else
					tracer.log("Plugin '" + entity.getName() + "' is corrupt [Missing 'Class' property].", Tracer.Level.INFO);
			}
		}
	}
		
	public final InteractiveTool getInteractiveTool()
	{
		return interactiveTool;
	}
	
	public final IConfigRepository getConfigRepository()
	{
		return repo;
	}
	
	public final void run(InputStream in) throws Exception
	{
		// A null stream is rejected; console input is reached through run(File) with a null file
		// instead.
		if (in == null)
			throw new IllegalArgumentException("input stream cannot be null (use run(File file) with file=null for the tool)");
		
		interactiveTool.run(in);		
	}
	
	/**
	 * Names the current thread, then reads commands from the console when file is null, or from
	 * the file otherwise. Such a file can be a script written by repo_scriptify.
	 */
	public final void run(File file) throws Exception
    {
        // Set thread name
        Thread.currentThread().setName("ConfigTool Main");
	    
        // Read command input from file. If file is null, read from the command line.
        if (file == null)
        	interactiveTool.run();
        else
        	interactiveTool.run(file);
    }
}
