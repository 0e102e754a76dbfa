/*
 * A plug-in fixture for the interactive tool: its static create method registers one command under
 * the keyword plugin_hello, which logs a greeting naming the repository's descriptor at INFO. The
 * nested Failing class has a create method with the same parameters that always throws, so a
 * loader's handling of a plug-in that fails can be tested.
 */
package com.prilavia.tools;

import com.prilavia.config.IConfigRepository;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.commands.Command;
import com.prilavia.trace.Tracer;

/**
 * A ConfigTool plug-in: registers the command plugin_hello.
 */
public final class TestPlugin {
	/**
	 * Gets the tool, the repository and the tracer that the registered command later uses; it
	 * registers before returning.
	 */
	public static Object create(final InteractiveTool tool, final IConfigRepository repo, final Tracer tracer) {
		tool.registerCommand(new Command() {
			@Override
			public void run(final String[] args) {
				tracer.log("plugin says hello to " + repo.getDescriptor(), Tracer.Level.INFO);
			}

			@Override
			public void help() {
			}

			@Override
			public String[] keywords() {
				// The single keyword the tool matches to dispatch to run.
				return new String[] { "plugin_hello" };
			}
		});
		// The null result shows that the command is handed over by registration and not by the
		// return value.
		return null;
	}

	/**
	 * A plug-in whose create method fails.
	 */
	public static final class Failing {
		public static void create(final InteractiveTool tool, final IConfigRepository repo, final Tracer tracer) {
			// Thrown before anything is registered.
			throw new IllegalStateException("plugin broke");
		}
	}
}
