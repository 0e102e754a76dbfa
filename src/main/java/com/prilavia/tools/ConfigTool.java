/*
 * Command-line front end for the inherited config tool. It parses options with jargs and then
 * either prints usage, runs the tool interactively or from a script, or writes a repository out to
 * a new script file. Both paths that run the tool build it, turn off environment substitution on
 * its interactive tool, and then call run. Any Throwable that escapes is printed rather than
 * rethrown.
 */
package com.prilavia.tools;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlText;

import jargs.gnu.CmdLineParser;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Command line config tool.
 *
 */
public class ConfigTool extends com.prilavia.config.ConfigTool {

    /**
     * Private, so instances are only made by main; all three arguments go straight to the base
     * config tool.
     */
    private ConfigTool(String configDescriptor, boolean createRepo, Tracer.Level traceLevel) throws Exception {
        super(configDescriptor, createRepo, traceLevel);
    }

    private static void printUsage() {
        System.err.println("Usage ConfigTool [{-r, --repository} repository_descriptor ('default' for the default repository)] ");
        System.err.println("                 [{-c, --create} create repository]");
        System.err.println("                 [{-s, --script <script name>} run the tool from a script]");
        System.err.println("                 [{-y, --scriptify} scriptify the specified repo to the specified script name (script name must be specified and should not exist)]");
        System.err.println("                 [{-t, --trace <level>} the tool's initial trace level]");
        System.err.println("                 [{-h, --help} print this help string]");
    }

    /**
     * Main entrypoint to run the tool.
     *
     */
    public static void main(String[] args) {
        try {

            // Each option is registered before parse is called, and the returned Option handles
            // are the keys later passed to getOptionValue.
            CmdLineParser parser = new CmdLineParser();
            CmdLineParser.Option repoDescriptorOption = parser.addStringOption('r', "repository");
            CmdLineParser.Option scriptNameOption = parser.addStringOption('s', "script");
            CmdLineParser.Option scriptifyOption = parser.addBooleanOption('y', "scriptify");
            CmdLineParser.Option createOption = parser.addBooleanOption('c', "create");
            CmdLineParser.Option traceLevelOption = parser.addStringOption('t', "trace");
            CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");

            try {
                parser.parse(args);
                // Help takes precedence: with -h, every other option is ignored and only usage is
                // printed.
                if (!(Boolean) parser.getOptionValue(helpOption, false)) {
                    final String configDescriptor = (String) parser.getOptionValue(repoDescriptorOption, null);
                    final boolean createRepo = (Boolean) parser.getOptionValue(createOption, false);

                    final String scriptName = (String) parser.getOptionValue(scriptNameOption, null);
                    final boolean scriptify = (Boolean) parser.getOptionValue(scriptifyOption, false);
                    // The File is made only when -s was given. Null means no script, which the
                    // branch below treats the same as an existing script.
                    final File scriptFile = scriptName == null ? null : new File(scriptName);
                    final String traceLevelStr = (String) parser.getOptionValue(traceLevelOption, "info");

                    Tracer.Level traceLevel = null;
                    try {
                        traceLevel = Tracer.getLevel(traceLevelStr);
                    } catch (IllegalArgumentException e) {
                        System.err.println(e.toString());
                        printUsage();
                    }

                    // There are four cases. No script, or an existing one without -y, runs the
                    // tool. With -y, no script or an existing one is refused. With -y, a missing
                    // script is scriptified into. A missing script without -y is reported. For
                    // example, "-s out.cfg -y" with no out.cfg present takes the scriptify path.
                    if (scriptFile == null || scriptFile.exists()) {
                        if (!scriptify) {
                            ConfigTool tool = new ConfigTool(configDescriptor, createRepo, traceLevel);
                            tool.getInteractiveTool().setEnvironmentSubstitutionEnabled(false);
                            tool.run(scriptFile);
                        } else {
                            if (scriptFile == null) {
                                System.err.println("Script file must be specified with the scriptify (-y) option");
                            } else {
                                System.err.println("Specified script file cannot exist when scriptifying the repo");
                            }
                        }
                    } else {
                        if (scriptify) {
                            ConfigTool tool = new ConfigTool(configDescriptor, createRepo, traceLevel);
                            tool.getInteractiveTool().setEnvironmentSubstitutionEnabled(false);
                            // Scriptifying is done by feeding the tool a single repo_scriptify
                            // command that names the script's absolute path.
                            String command = "repo_scriptify " + UtlText.quoteAndEscape(scriptFile.getAbsolutePath());
                            // The command text is encoded as UTF-8 in an in-memory stream, so run
                            // reads it as its only input.
                            tool.run(new ByteArrayInputStream(command.getBytes("UTF-8")));
                        } else {
                            System.err.println("Cannot find script file '" + scriptFile + "'");
                        }
                    }
                } else {
                    printUsage();
                }
            } catch (CmdLineParser.OptionException e) {
                // An unknown option or a bad option value prints the parser's message and then
                // usage.
                System.err.println(e.getMessage());
                printUsage();
            }
        } catch (Throwable e) {
            // A Throwable from the tool's constructor or run also lands here and is printed with
            // its stack trace instead of leaving main.
            System.out.println("Unhandled fault [" + e.toString() + "]");
            e.printStackTrace();
        }
    }
}
