package com.prilavia.cli;

import com.prilavia.cli.annotations.Argument;
import com.prilavia.cli.annotations.Command;
import com.prilavia.cli.annotations.Option;
import com.prilavia.cli.annotations.RemainingArgs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Executes command methods
 *
 */
public class CommandExecutor {

    /**
     * Shared by every OptionHandler, which reads its value from this parser after parse(args) runs
     * in execute.
     */
    private final CliParser parser = new CliParser();

    private final ArrayList<ArgumentHandler> argHandlers = new ArrayList<ArgumentHandler>();

    private final ArrayList<OptionHandler> optionHandlers = new ArrayList<OptionHandler>();

    private final Command command;

    private final String name;

    private final String displayName;

    private String[] aliases;

    private final String description;

    private final Object runMethodContainer;

    private final Method runMethod;

    private final Object[] runMethodParameters;

    private final Class<?>[] runMethodParameterTypes;

    private final String[] group;

    private final boolean hidden;

    private RemainingArgsHandler remaingArgsHandler;

    private boolean showHelp;

    /**
     * Usage text, built once by usage() and reused afterwards; handlers added later would not show
     * up in it.
     */
    private StringBuilder usage = null;

    /**
     * Creates an executor for the supplied command method
     * 
     * @param container
     *            The object to invoke the method on
     * @param runMethod
     *            The command method
     */
    private CommandExecutor(Object container, Method runMethod) throws CliException {
        // Local copy that one of the two annotation branches assigns before it is stored in the
        // final field.
        Command command = null;

        this.runMethodContainer = container;
        this.runMethod = runMethod;
        this.runMethodParameterTypes = runMethod.getParameterTypes();
        this.runMethodParameters = new Object[runMethodParameterTypes.length];

        // Parse Container Class Annotation
        if (container.getClass().getAnnotation(Command.class) != null) {
            // A class-level @Command makes the annotated fields, not the method parameters, the
            // source of options and arguments.
            command = container.getClass().getAnnotation(Command.class);
            this.aliases = command.aliases();

            // The annotation must sit on exactly one of the class or the method, so the name and
            // aliases have a single source.
            if (runMethod.getAnnotation(Command.class) != null) {
                throw new CliException("Both method container '" + container.getClass().getName() + "' and method '" + runMethod.getName()
                    + "' are annotated with Command.");
            }

            // Parse Fields
            parseFieldContainerAnnotations(container);

            // Initialize
            this.name = "<null>".equals(command.name()) ? container.getClass().getSimpleName().toLowerCase() : command.name();
            // "<null>" is the annotation default and means "not set"; the display name then stays
            // null.
            this.displayName = "<null>".equals(command.displayName()) ? null : command.displayName();
            this.group = command.group();
            this.hidden = command.hidden();
        }
        // Parse Method Annotation
        else if (runMethod.getAnnotation(Command.class) != null) {
            command = runMethod.getAnnotation(Command.class);
            this.aliases = command.aliases();

            // Parse Method Annotations
            parseRunMethodAnnotations(container, runMethod);

            // Make accessible
            if (!runMethod.isAccessible()) {
                // Needed so that methods which are not public can still be invoked through
                // reflection in executeCommand.
                runMethod.setAccessible(true);
            }

            // Initialize
            this.name = "<null>".equals(command.name()) ? runMethod.getName() : command.name();
            this.displayName = "<null>".equals(command.displayName()) ? null : command.displayName();
            this.group = command.group();
            this.hidden = command.hidden();

            // If there is no name then add the method name to the aliases list
            if ("<null>".equals(command.name())) {
                // Only applies when the annotation gives no name, so the command can also be typed
                // in lower case.
                String runMethodLowerCase = runMethod.getName().toLowerCase();
                // The lower-case alias is added only when it differs from the name and other
                // aliases already exist.
                if (!name.equals(runMethodLowerCase) && aliases.length > 0) {
                    String[] newAliases = new String[aliases.length + 1];
                    System.arraycopy(aliases, 0, newAliases, 0, aliases.length);
                    this.aliases = newAliases;
                    // `aliases` now refers to the field holding the new, longer array, so this
                    // fills its last, empty slot.
                    aliases[aliases.length - 1] = runMethodLowerCase;
                }
            }
        }
        // Can't resolve method annotations
        else {
            throw new CliException("Neither method container '" + container.getClass().getName() + "' nor method '" + runMethod.getName()
                + "' are annotated with Command.");

        }

        // Sort arguments
        Collections.sort(argHandlers);

        // Verify argument positions & aren't illegal combinations
        int position = 0;
        // Becomes true after the first optional argument. From then on, any required argument is
        // rejected, because the positional values could not be matched up.
        boolean optionalOnly = false;
        for (ArgumentHandler handler : argHandlers) {
            if (handler.position <= position) {
                throw new CliException("Illegal command argument position '" + handler.position + "' for arg '" + handler.name + "' in command '"
                    + name + "', a position greater than " + position + " is required.");
            }

            if (optionalOnly && handler.required) {
                throw new CliException("Command argument can't be required for arg '" + handler.name + "' in command '" + name
                    + "', required arguments cannot fallow optional arguments.");
            }

            position = handler.position;
            optionalOnly = optionalOnly || !handler.required;

        }

        this.command = command;
        if (!"<null>".equals(command.description())) {
            // Wraps at 80 columns with a two-space continuation indent, which matches the "  "
            // prefix that help() prints before the description.
            this.description = WordUtils.wrap(command.description(), 80, "\n  ", false);
        } else {
            this.description = WordUtils.wrap("Invokes " + container.getClass().getName() + "." + runMethod.getName() + "(...).", 80, "\n  ",
                false);
        }
    }

    /**
     * Gets the argument handlers
     * 
     * @return The list of arguments
     */
    public List<ArgumentHandler> getArgumentHandlers() {
        return argHandlers;
    }

    /**
     * Does the underlying command support remaining arguments
     * 
     * @return true if has an args handler
     */
    public boolean getSupportsRemainingArgs() {
        return remaingArgsHandler != null;
    }

    /**
     * Gets the remaining args handler or null if the underlying command doesn't support remaining args
     * 
     * @return The remaining args handler
     */
    public RemainingArgsHandler getRemainingArgsHandler() {
        return remaingArgsHandler;
    }

    /**
     * Gets the option handlers
     * 
     * @return The list of options
     */
    public List<OptionHandler> getOptionHandlers() {
        return optionHandlers;
    }

    /**
     * Gets the name of the command
     * 
     * @return The command name
     */
    public String getCommandName() {
        return name;
    }

    /**
     * Gets the display name of the command. If no display name exists then returns null
     * 
     * @return The display name
     */
    public String getCommandDisplayName() {
        return displayName;
    }

    /**
     * Gets the command aliases
     * 
     * @return The list of aliases
     */
    public String[] getCommandAliases() {
        // Callers get null rather than an empty array when there are no aliases.
        return aliases.length > 0 ? aliases : null;
    }

    /**
     * Gets the commands description
     * 
     * @return The command description
     */
    public String getCommandDescription() {
        return description;
    }

    /**
     * 
     * @return true if command is hidden
     */
    public boolean isCommandHidden() {
        return hidden;
    }

    /**
     * 
     * @return The command's group or null
     */
    public String[] getCommandGroup() {
        return group;
    }

    /**
     * Gets the return type of the command
     * 
     * @return The return type of the command
     */
    public Class<?> getReturnType() {
        return runMethod.getReturnType();
    }

    /**
     * Creates a new CommandExecutor for the specified container and method
     * 
     * @param targetObject
     *            The container to invoke the method on
     * @param runMethod
     *            The method
     * @return The command executor
     * @throws CliException
     *             If the method is not a valid command
     */
    public static CommandExecutor createExecutor(Object targetObject, Method runMethod) throws CliException {
        return new CommandExecutor(targetObject, runMethod);
    }

    /**
     * Creates a new CommandExecutor for the specified object that has a named command
     * 
     * @param targetObject
     *            The object to pull the command for
     * @param commandName
     *            The name of the command
     * @return The command executor or null if no command matches
     */
    public static CommandExecutor createExecutor(Object targetObject, String commandName) throws CliException {
        // Only method annotations are searched. The first method whose name (the method name when
        // the annotation gives none) or alias matches, ignoring case, wins, and null means nothing
        // matched.
        for (Method m : targetObject.getClass().getMethods()) {
            Command command = m.getAnnotation(Command.class);

            if (command != null) {
                // If the name matches
                if (command.name().equalsIgnoreCase(commandName)
                    || (Command.NULL.equals(command.name()) && m.getName().equalsIgnoreCase(commandName))) {
                    return createExecutor(targetObject, m);
                }
                // It migth match the alias
                else {
                    for (String alias : command.aliases()) {
                        if (alias.equalsIgnoreCase(commandName)) {
                            return createExecutor(targetObject, m);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Invokes a command based on the specified arguments
     * 
     * @param targetObject
     *            The object containing the command
     * @param commandName
     *            The name of the command
     * @param args
     *            The arguments
     * @throws CliException
     *             If an error occurs
     */
    public static void invokeAndExit(Object targetObject, String commandName, String[] args) throws CliException {
        // Create context and initialize
        CommandExecutor ce = createExecutor(targetObject, commandName);
        if (ce == null) {
            throw new CliException("No command named '" + commandName + "' in '" + targetObject.getClass().getName() + "'");
        }
        try {
            ce.execute(args);
            if (ce.wasHelpRequested()) {
                ce.help(System.out);
                // When help is requested, the process exits with -1 after printing help instead of
                // running the command.
                System.exit(-1);
            } else {
                System.exit(0);
            }
        } catch (InvocationTargetException e) {
            System.err.println("Command execution failed: " + e.getMessage());
            System.exit(-1);
        } catch (CliException e) {
            System.err.println("Command execution failed: " + e.getMessage());
            ce.help(System.out);
            System.exit(-1);
        }
    }

    /**
     * 
     * @return true if help was requested during the last execution
     */
    public final boolean wasHelpRequested() {
        return showHelp;
    }

    /**
     * Invokes the command with the supplied string arguments
     * 
     * @param args
     *            The command arguments
     * @return Value of the invoked command
     * @throws InvocationTargetException
     *             If the command itself throws
     * @throws CliException
     *             If parsing or invoking the command fails
     */
    public final Object execute(String... args) throws InvocationTargetException, CliException {
        // Reset on each call, so wasHelpRequested reflects only the most recent execution.
        showHelp = false;
        // A disabled command is refused before any argument is parsed.
        if (command != null && command.disabled()) {
            throw new CliException("Command '" + command.name() + "' is disabled by annotation");
        }

        // Parse & invoke
        try {
            // '-h' or '--help' as the first argument asks for help, whether or not there are
            // options to parse.
            final boolean helpAsked = args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"));
            // The option parser runs only when options exist and the annotation allows it. The
            // arguments it does not consume become the positional arguments.
            if (!helpAsked && optionHandlers.size() > 0 && (command == null || command.parseOptions())) {
                // Parse options
                parser.parse(args);

                for (OptionHandler handler : optionHandlers) {
                    handler.parseOption();
                }

                // Update args
                args = parser.getRemainingArgs();
            }
            // Otherwise force short circuit if we are asked to show help
            else if (helpAsked) {
                showHelp = true;
                String[] remaining = new String[args.length - 1];
                if (remaining.length > 0) {
                    System.arraycopy(args, 1, remaining, 0, remaining.length);
                }
                args = remaining;
            }

            // Short circuit
            if (showHelp) {
                // When help is requested, nothing is applied and the command method is not
                // invoked.
                return null;
            }

            // Verify arg count
            if (args.length > argHandlers.size() && remaingArgsHandler == null) {
                throw new CliException("Too many arguments (" + args.length + ") for command '" + name + "' " + Arrays.asList(args));
            }

            // Apply args
            int parsedArgs;
            for (parsedArgs = 0; parsedArgs < argHandlers.size(); parsedArgs++) {
                // Missing trailing arguments are passed as null, and each handler decides whether
                // that is acceptable.
                String arg = null;
                if (parsedArgs < args.length) {
                    arg = args[parsedArgs];
                }

                argHandlers.get(parsedArgs).parse(arg);
            }

            // Apply remaining args
            if (remaingArgsHandler != null) {
                if (parsedArgs < args.length) {
                    String[] remainingArgs = new String[args.length - parsedArgs];
                    // For example, with 2 argument handlers and 5 args, args[2..4] go to the
                    // remaining-args handler.
                    System.arraycopy(args, parsedArgs, remainingArgs, 0, args.length - parsedArgs);
                    remaingArgsHandler.parse(remainingArgs);
                } else {
                    // The handler receives null, not an empty array, when nothing is left over.
                    remaingArgsHandler.parse(null);
                }
            }
        }
        // Don't double wrap
        catch (CliException ce) {
            // Rethrown as it is, so callers see the original message instead of one wrapped inside
            // "Error parsing command".
            throw ce;
        } catch (Exception e) {
            throw new CliException("Error parsing command: " + e.getMessage(), e);
        }

        // Validate & execute the command
        try {
            return executeCommand();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see that an interrupt happened.
            Thread.currentThread().interrupt();
            throw new CliException("'" + name + "' was interrupted", ie);
        } catch (InvocationTargetException ite) {
            // Propagated unwrapped, so callers can tell a failure inside the command from a
            // parsing or invocation error.
            throw ite;
        } catch (Throwable e) {
            throw new CliException("Error executing '" + name + "': " + e.getMessage(), e);
        }
    }

    /**
     * Executes the command
     * 
     * @throws InvocationTargetException
     */
    private Object executeCommand() throws InvocationTargetException, Throwable {
        // The parameter array is filled in place by the ParameterValueApplier instances, so it
        // holds the values from the latest execute call.
        return runMethod.invoke(runMethodContainer, runMethodParameters);
    }

    /**
     * Parses method annotations
     * 
     * @param container
     * @param runMethod
     */
    private void parseRunMethodAnnotations(Object container, Method runMethod) throws CliException {
        Annotation[][] annotations = runMethod.getParameterAnnotations();

        int argCount = 0;
        int annotatedArgCount = 0;
        for (int i = 0; i < runMethodParameterTypes.length; i++) {
            // Create applier
            ValueApplier applier = new ParameterValueApplier(runMethodParameters, runMethodParameterTypes[i], i);

            // Option arg
            Option option = findAnnotation(annotations[i], Option.class);
            if (option != null) {
                // A parameter's kind is checked in this order: @Option, @Argument, then
                // @RemainingArgs. Only the first kind that matches is used.
                optionHandlers.add(new OptionHandler(applier, parser, option));
                continue;
            }
            // Non option arg
            else {
                Argument argument = findAnnotation(annotations[i], Argument.class);
                if (argument != null) {
                    argHandlers.add(new ArgumentHandler(applier, argument));
                    annotatedArgCount++;
                    continue;
                } else {
                    // Remaining args
                    RemainingArgs remainingArgs = findAnnotation(annotations[i], RemainingArgs.class);
                    if (remainingArgs != null) {
                        if (remaingArgsHandler != null) {
                            // Only one parameter may collect the leftover arguments.
                            throw new CliException("The method '" + runMethod.getName() + "' in '" + container.getClass().getName()
                                + "' has multiple @RemainingArgs annotated parameters");
                        }
                        remaingArgsHandler = new RemainingArgsHandler(applier, remainingArgs);
                        continue;
                    } else {
                        // Must not be mixing annotated
                        if (annotatedArgCount > 0) {
                            throw new CliException("The method '" + runMethod.getName() + "' in '" + container.getClass().getName()
                                + "' is missing an @Argument or @Option annotation on parameter " + (i + 1));
                        } else {
                            // An implicit argument is required, named arg1, arg2 and so on, and
                            // positioned at its parameter index plus one.
                            argHandlers.add(new ArgumentHandler(applier, "arg" + (++argCount), null, null, null, (short) (i + 1), true,
                                new String[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a particular annotation inside list of annotations
     * 
     * @param annotations
     *            The annotations to search
     * @param annotation
     *            The annotation type to search for
     * @return The target annotation instance or null if it can't be found
     */
    @SuppressWarnings("unchecked")
    private <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> annotation) {
        for (int i = 0; i < annotations.length; i++) {
            // Annotation instances are runtime proxies that implement the annotation interface, so
            // the check is done against their class rather than by comparing classes for equality.
            if (annotation.isAssignableFrom(annotations[i].getClass())) {
                return (T) annotations[i];
            }
        }
        return null;
    }

    /**
     * Parses command annotations in the specified object
     * 
     * @param fieldContainer
     *            The object to parse
     */
    private void parseFieldContainerAnnotations(Object fieldContainer) throws CliException {
        parseFieldContainerAnnotations(fieldContainer, fieldContainer.getClass());
    }

    /**
     * Parses command annotations on the fields declared by the given type and its superclasses
     * 
     * @param fieldContainer
     *            The object holding the fields
     * @param type
     *            The type whose declared fields are parsed
     */
    private void parseFieldContainerAnnotations(Object fieldContainer, Class<?> type) throws CliException {
        // Ensure that we descend up the tree so we can override
        if (type.getSuperclass() != Object.class) {
            // Superclasses are processed first, so their options are registered before those of
            // subclasses.
            parseFieldContainerAnnotations(fieldContainer, type.getSuperclass());
        }

        for (Field field : type.getDeclaredFields()) {

            // Create applier
            ValueApplier applier = new FieldValueApplier(fieldContainer, field);

            // Process command
            if (field.isAnnotationPresent(Option.class)) {
                field.setAccessible(true);
                Option option = field.getAnnotation(Option.class);
                optionHandlers.add(new OptionHandler(applier, parser, option));
            }

            // Only check this level of the hierarchy so that we support overrides
            if (type == fieldContainer.getClass()) {
                // Process arguments
                if (field.isAnnotationPresent(Argument.class)) {
                    field.setAccessible(true);
                    argHandlers.add(new ArgumentHandler(applier, field.getAnnotation(Argument.class)));
                }

                if (field.isAnnotationPresent(RemainingArgs.class)) {
                    field.setAccessible(true);
                    // A later field replaces an earlier one here, so only the last @RemainingArgs
                    // field in declaration order takes effect.
                    remaingArgsHandler = new RemainingArgsHandler(applier, field.getAnnotation(RemainingArgs.class));
                }
            }
        }
    }

    /**
     * Writes the command description and usage as HTML
     * 
     * @param out
     *            The writer
     * @throws IOException
     */
    public void helpHtml(IndentingWriter out) throws IOException {
        out.print("<div class=\"commandDescription\">").print(description).println("</div>");
        usageHtml(out);
    }

    /**
     * Writes the command usage as HTML
     * 
     * @param out
     *            The writer
     */
    public void usageHtml(IndentingWriter out) throws IOException {
        if (usage == null) {
            // Printing to a throwaway stream is only done for its side effect of filling the
            // cached usage text.
            usage(new PrintStream(new ByteArrayOutputStream())); // build the usage
        }
        out.println("<div class=\"preformatted panel\" style=\"border-width: 1px;\">").indent();
        out.println("<div class=\"preformattedContent panelContent\">").indent();
        out.println("<pre>").indent();
        // The text is HTML-escaped and written without indentation, so the content inside <pre>
        // keeps its own layout.
        out.println(StringEscapeUtils.escapeHtml(usage.toString()), true);
        out.deindent().println("</pre>");
        out.deindent().println("</div>");
        out.deindent().println("</div>");
    }

    /**
     * Prints help to the supplied print stream
     * 
     * @param out
     *            The output stream
     */
    public final void help(PrintStream out) {
        // Print basic help
        out.print(name);
        // Without aliases no line break is written, so the description follows the name on the
        // same line.
        if (aliases.length > 0) {
            for (String keyword : aliases) {
                out.print(" | ");
                out.print(keyword);
            }
            out.println();
        }
        out.println("  " + description);
        out.flush();

        // Print usage()
        usage(out);
    }

    /**
     * Prints usage to the specified stream
     * 
     * @param out
     */
    public void usage(PrintStream out) {
        if (usage == null) {
            // Start usage
            final StringBuilder usage = new StringBuilder();
            usage.append("Usage:\n");
            usage.append("  ").append(name).append(" ");

            // Write option
            for (OptionHandler handler : optionHandlers) {
                if (handler.option.hidden()) {
                    continue;
                }

                // Optional options are shown in brackets. For example, "[-v] -f " for optional v
                // and required f.
                if (!handler.option.required()) {
                    usage.append("[");
                }

                usage.append("-").append(handler.option.shortForm());

                if (!handler.option.required()) {
                    usage.append("] ");
                } else {
                    usage.append(" ");
                }

            }

            // Write command args
            for (ArgumentHandler handler : argHandlers) {
                if (!handler.required) {
                    usage.append("[");
                }

                usage.append("<").append(handler.name).append(">");

                if (!handler.required) {
                    usage.append("] ");
                } else {
                    usage.append(" ");
                }
            }
            usage.append("\n\n");

            // The first line gets 7 spaces and continuation lines get 11. Wrapping at 68 keeps
            // lines within about 80 columns.
            String optionIndent = "       ";
            String optionNewlineIndent = "           ";

            // Write options
            if (!optionHandlers.isEmpty()) {
                for (OptionHandler handler : optionHandlers) {
                    if (handler.option.hidden()) {
                        continue;
                    }
                    StringBuilder usage2 = new StringBuilder();
                    handler.appendUsage(usage2);
                    // With returnDelims set, each "\n" comes back as its own token and is also
                    // prefixed. For example, "a\nb" becomes 7 spaces + "a", then 11 spaces + "\n",
                    // then 11 spaces + "b".
                    StringTokenizer tokenizer = new StringTokenizer(usage2.toString(), "\n", true);

                    // Write the tooltips
                    boolean first = true;
                    while (tokenizer.hasMoreTokens()) {
                        usage.append(first ? optionIndent : optionNewlineIndent).append(
                            WordUtils.wrap(tokenizer.nextToken(), 68, "\n" + optionNewlineIndent, false));
                        first = false;
                    }
                    usage.append("\n\n");
                }
            }

            // Write args
            if (!argHandlers.isEmpty()) {
                for (ArgumentHandler handler : argHandlers) {
                    StringBuilder usage2 = new StringBuilder();
                    handler.appendUsage(usage2);
                    StringTokenizer tokenizer = new StringTokenizer(usage2.toString(), "\n", true);

                    // Write the tooltips
                    boolean first = true;
                    while (tokenizer.hasMoreTokens()) {
                        usage.append(first ? optionIndent : optionNewlineIndent).append(
                            WordUtils.wrap(tokenizer.nextToken(), 68, "\n" + optionNewlineIndent, false));
                        first = false;
                    }
                    usage.append("\n\n");
                }
            }

            // Write remaining args
            if (remaingArgsHandler != null) {
                StringBuilder usage2 = new StringBuilder();
                remaingArgsHandler.appendUsage(usage2);
                StringTokenizer tokenizer = new StringTokenizer(usage2.toString(), "\n", true);

                // Write the tooltips
                boolean first = true;
                while (tokenizer.hasMoreTokens()) {
                    usage.append(first ? optionIndent : optionNewlineIndent).append(
                        WordUtils.wrap(tokenizer.nextToken(), 68, "\n" + optionNewlineIndent, false));
                    first = false;
                }
                usage.append("\n\n");
            }

            // Cached here, so later calls and usageHtml reuse this text without rebuilding it.
            this.usage = usage;
        }

        // Output
        out.println(this.usage);
    }
}
