/*
 * Turns annotated fields of a console command subclass into option parsing, positional arguments,
 * help text and tab completion. At construction it reflects over the class hierarchy. Each @Option
 * field becomes an OptionHandler registered with a jargs CmdLineParser, and the @Argument and
 * @RemainingArgs fields of the concrete class become handlers sorted by position. run() parses
 * options first, gives the leftover words to the argument handlers in order, writes each field by
 * reflection and only then calls the subclass's execute(). The usage text is built once and shared
 * by plain and HTML help, while complete() walks the typed line token by token to offer
 * candidates.
 */
package com.prilavia.tools.interactive.commands;

import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlText;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import jline.console.completer.Completer;
import jline.console.completer.EnumCompleter;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.StringsCompleter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.WordUtils;
import org.fusesource.jansi.Ansi;

/**
 * An {@link AnnotatedCommand} is a {@link com.prilavia.tools.interactive.commands.Command} where the options and arguments are
 * specified via annotations
 * 
 */
public abstract class AnnotatedCommand extends com.prilavia.tools.interactive.commands.Command implements Completer
{
    /**
     * Set when help is requested for the command
     */
    @Option(shortForm = 'h', longForm = "help", defaultValue = "false", required = false, description = "Displays this help message")
    public boolean showHelp;

    /**
     * The parser for common command line options
     */
    private final CmdLineParser parser = new CmdLineParser();

    /**
     * The list of options
     */
    private final ArrayList<OptionHandler> optionHandlers = new ArrayList<OptionHandler>();
    /**
     * Filled by the OptionHandler constructor, keyed by the option's short form as a one-character
     * string; complete() uses it to recognise the previous word as an option. If two options share
     * a short form, the later handler replaces the earlier one here.
     */
    private final HashMap<String, OptionHandler> optionsByShortForm = new HashMap<String, OptionHandler>();
    /**
     * Keyed by long form without the leading dashes, filled and used like the short-form map. A
     * repeated long form keeps only the handler registered last.
     */
    private final HashMap<String, OptionHandler> optionsByLongForm = new HashMap<String, OptionHandler>();

    /**
     * The list of args, sorted by position
     */
    private final ArrayList<ArgumentHandler> argHandlers = new ArrayList<ArgumentHandler>();

    /**
     * The spec for the remaining args
     */
    private RemainingArgsHandler remaingArgsHandler;

    /**
     * Constant to indicate non defined values
     */
    private final static String NULL = "$NONE$";

    /**
     * The keywords for the command
     */
    private final String[] keywords;

    /**
     * The description of the command
     */
    private final String description;

    /**
     * The usage information
     */
    private StringBuilder usage = null;

    /**
     * The command info
     */
    Command command = null;

    /**
     * Default constructor
     */
    protected AnnotatedCommand()
    {
        // parse options and arguments
        parseOptionsAndArguments(this.getClass());
        // Sorting makes list order follow the position values, because run() hands the i-th
        // leftover word to the i-th handler in the list. The position numbers themselves are not
        // used as indexes, so positions 1 and 3 still receive the first and second words.
        Collections.sort(this.argHandlers);

        try {
            // The simple name Command here resolves to the nested annotation, which shadows the
            // base class of the same name. Since the annotation is not marked inherited, it must
            // sit on the concrete class itself, and RUNTIME retention is what makes it readable
            // here.
            this.command = this.getClass().getAnnotation(Command.class);
        }
        catch(NullPointerException e) {
            throw new IllegalArgumentException(this.getClass().getCanonicalName() + " must be annotated with " + Command.class.getCanonicalName());
        }

        // extract the keywords
        this.keywords = command.keywords();
        // keywords[0] serves as the command's name in the usage synopsis and in execution error
        // messages, so at least one keyword is required.
        if(this.keywords == null || this.keywords.length == 0) {
            throw new IllegalArgumentException("keywords cannot be empty");
        }

        // extract description
        this.description = WordUtils.wrap(command.description(), 80, "\n  ", false);
    }

    /**
     * Parses the options and arguments in the specified class type
     * @param type
     */
    private void parseOptionsAndArguments(Class<?> type)
    {
        // process superclass first
        if(type.getSuperclass() != Object.class) {
            // Recursing before handling this level's fields puts ancestor options, including
            // showHelp declared here, ahead of subclass options in optionHandlers and therefore in
            // the usage text. The walk stops once the next superclass would be Object.
            parseOptionsAndArguments(type.getSuperclass());
        }

        // getDeclaredFields returns private fields as well; setAccessible below is what lets
        // reflection write to them later.
        for(Field field : type.getDeclaredFields()) {

            // process the option
            if(field.isAnnotationPresent(Option.class)) {
                field.setAccessible(true);
                Option option = field.getAnnotation(Option.class);
                // Constructing the handler also registers the option with the shared parser and
                // fills both lookup maps. A field type it cannot handle throws out of this
                // constructor.
                optionHandlers.add(new OptionHandler(field, option));
            }

            // only process args in the lowest subclass
            if(type == this.getClass()) {
                // process the argument
                if(field.isAnnotationPresent(Argument.class)) {
                    // Positional fields declared on an intermediate superclass are therefore never
                    // parsed or listed in usage.
                    field.setAccessible(true);
                    argHandlers.add(new ArgumentHandler(field, field.getAnnotation(Argument.class)));
                }
                // process remaining args
                if(field.isAnnotationPresent(RemainingArgs.class)) {
                    field.setAccessible(true);
                    // A field whose type is neither String nor String[] makes the handler
                    // constructor throw. If several fields carry @RemainingArgs, the handler for
                    // the last one in getDeclaredFields order is kept.
                    remaingArgsHandler = new RemainingArgsHandler(field, field.getAnnotation(RemainingArgs.class));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.prilavia.tools.interactive.commands.Command#run(java.lang.String[])
     */
    @Override
    public final void run(String[] args)
    {
        // A disabled command stops here, before any parsing, so its fields keep whatever values
        // they already had and execute() is not called.
        if(command.disabled()) {
            console().error("This command is disabled");
            return;
        }

        try {
            if(command.parseOptions()) {
                // The jargs parser throws for unknown options or values it cannot convert; the
                // catch block below turns that into an error message followed by usage on the
                // error stream.
                parser.parse(args);
                for(OptionHandler handler : optionHandlers) {
                    // Each handler pulls its own value out of the parser and writes its field, in
                    // optionHandlers order, so the first failing option stops the rest.
                    handler.parseOption();
                }
                // Only the words that were not options or option values are left for the
                // positional handlers.
                args = parser.getRemainingArgs();
            }
            else {
                // handle -h when options are not parsed
                if(args.length > 0 && (args[0].equals("-h") || args[0].equals("--help"))) {
                    showHelp = true;
                    // Only a help flag in the first word is recognised. For example ["-h", "x"]
                    // sets showHelp and leaves ["x"]; a lone "-h" leaves an empty array and the
                    // copy is skipped.
                    String[] remaining = new String[args.length - 1];
                    if(remaining.length > 0) {
                        System.arraycopy(args, 1, remaining, 0, remaining.length);
                    }
                    args = remaining;
                }
            }

            if(showHelp) {
                help(console().out());
                // showHelp is an instance field, so it is cleared to keep a later run from
                // printing help again. Returning here also means required arguments are not
                // demanded when help is asked for.
                showHelp = false;
                return;
            }

            // now parse the arguments
            if(args.length > argHandlers.size() && remaingArgsHandler == null)
            {
                // For example, two argument handlers, no remaining-args field and the words [a, b,
                // c] fail here with "too many arguments: [a, b, c]".
                throw new Exception("too many arguments: " + Arrays.asList(args));
            }
            else
            {
                int parsedArgs = 0;
                // Every handler is visited even when fewer words were given, and missing ones
                // receive null so their default or required rule applies. With handlers for src
                // and dst and the single word "a", src gets "a" and dst gets null.
                for(; parsedArgs < argHandlers.size(); parsedArgs++)
                {
                    String arg = null;
                    if(parsedArgs < args.length)
                    {
                        arg = args[parsedArgs];
                    }
                    argHandlers.get(parsedArgs).parse(arg);
                }
                if(remaingArgsHandler != null)
                {
                    if(parsedArgs < args.length)
                    {
                        // After the positional handlers take their share, the rest is copied out.
                        // For example two handlers and [a, b, c, d] pass [c, d] to the
                        // remaining-args handler.
                        String[] remainingArgs = new String[args.length - parsedArgs];
                        System.arraycopy(args, parsedArgs, remainingArgs, 0, args.length - parsedArgs);
                        remaingArgsHandler.parse(remainingArgs);
                    }
                    else
                    {
                        // Passing null instead of an empty array lets the handler apply its
                        // default or required rule the same way.
                        remaingArgsHandler.parse(null);
                    }
                }
            }
        }
        catch(Exception e) {
            // Any failure while parsing, including number format errors from conversions and
            // missing required values, lands here, so execute() is never reached with partly set
            // fields.
            console().error("Error parsing command: " + e.getMessage(), e);
            help(console().err());
            return;
        }

        try {
            // now execute the command
            execute();
        }
        catch(InterruptedException ie) {
            // Interruption is reported with a short message and without the exception itself,
            // unlike other failures below.
            error("'" + this.keywords[0] + "' was interrupted");
        }
        catch(Throwable e) {
            // Catching Throwable keeps errors raised by execute() inside run(), reporting them
            // with the command's primary keyword and the exception.
            error("Error executing '" + this.keywords[0] + "': " + e.getMessage(), e);
        }
    }

    /**
     * Execute the command now that options and arguments have been parsed
     * 
     * Called by {@link #run(String[])}
     * @throws Exception
     */
    public abstract void execute() throws Exception;

    @Override
    public final void help()
    {
        // This no-argument form prints nothing for disabled or hidden commands. help(PrintStream)
        // has no such check, so "-h" given to a hidden command through run() still prints its
        // help.
        if(command.disabled()) return;
        if(command.hidden())return;
        help(console().out());
    }

    @Override
    public final boolean hidden() {
        // Reads the flag from the Command annotation captured at construction.
        return command.hidden();
    }

    public final boolean preserveArgumentQuotes() {
        // Reports the annotation's preserveArgumentQuotes setting unchanged.
        return command.preserveArgumentQuotes();
    }

    @Override
    public final String[] keywords()
    {
        // The first entry is the primary name used in the synopsis and error messages; any others
        // are printed as aliases by help(PrintStream).
        return this.keywords;
    }

    /**
     * Output information about this command to the given output as html usage
     *
     * @param out The stream to send the help to
     * @throws IOException
     */
    public void helpHtml(IndentingWriter out) throws IOException
    {
        // The description is written as-is, already wrapped at 80 columns, while the usage block
        // that follows is HTML-escaped.
        out.print("<div class=\"commandDescription\">").print(this.description).println("</div>");
        usageHtml(out);
    }

    /**
     * Produce the usage information for the command as html
     *
     * @param out
     * @throws IOException
     */
    public void usageHtml(IndentingWriter out) throws IOException
    {
        // The usage text is cached in a field shared with usage(PrintStream); whichever method
        // runs first builds it and the other reuses it.
        if(this.usage == null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Usage:\n");
            // The synopsis puts the primary keyword first, then each option's short form in
            // brackets when optional, then each argument name in angle brackets. With an optional
            // -h, a required src and an optional dst it reads "  copy [-h] <src> [<dst>] ".
            builder.append("  ").append(this.keywords[0]).append(" ");
            for(OptionHandler handler : optionHandlers)
            {
                if(!handler.option.required()) builder.append("[");
                builder.append("-").append(handler.option.shortForm());
                if(!handler.option.required()) builder.append("] ");
                else builder.append(" ");
            }
            for(ArgumentHandler handler : argHandlers)
            {
                if(!handler.arg.required()) builder.append("[");
                builder.append("<").append(handler.arg.name()).append(">");
                if(!handler.arg.required()) builder.append("] ");
                else builder.append(" ");
            }
            builder.append("\n\n");

            // Each detail entry starts with seven spaces and wraps at 68 columns, continuing on
            // lines indented eleven spaces, so wrapped entries line up beneath the text.
            String optionIndent ="       ";
            String optionNewlineIndent="           ";
            if(!optionHandlers.isEmpty())
            {
                for(OptionHandler handler : optionHandlers)
                {
                    StringBuilder optionUsage = new StringBuilder();
                    handler.appendUsage(optionUsage);
                    builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
                }
            }
            if(!argHandlers.isEmpty())
            {
                for(ArgumentHandler handler : argHandlers)
                {
                    StringBuilder optionUsage = new StringBuilder();
                    handler.appendUsage(optionUsage);
                    builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
                }
            }
            if(remaingArgsHandler != null)
            {
                StringBuilder optionUsage = new StringBuilder();
                remaingArgsHandler.appendUsage(optionUsage);
                builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
            }

            // Handlers never change after construction, so the cached text stays valid for the
            // life of the command.
            this.usage = builder;
        }

        // Three nested containers are opened with indent and closed with deindent in reverse
        // order; the counts must match to leave the writer's indentation where it started.
        out.println("<div class=\"preformatted panel\" style=\"border-width: 1px;\">").indent();
        out.println("<div class=\"preformattedContent panelContent\">").indent();
        out.println("<pre>").indent();
        // Escaping turns the angle brackets of forms such as "<-h|--help>" and "<src>" into
        // entities, so they display as text inside the pre block.
        out.println(StringEscapeUtils.escapeHtml(usage.toString()), true);
        out.deindent().println("</pre>");
        out.deindent().println("</div>");
        out.deindent().println("</div>");
    }

    /**
     * Output information about this command to the given output.
     * Automatically called when there are errors during option parsing
     * but can also be called proactively
     *
     * @param out The stream to send the help to
     */
    public final void help(PrintStream out)
    {
        // Colour is applied only when ANSI output is enabled and only for the console's own out
        // (green) or err (red); any other stream gets plain text.
        if(Ansi.isEnabled())
        {
            if(out == console().out())
            {
                out.print(Ansi.ansi().fg(Ansi.Color.GREEN));
            }
            else if(out == console().err())
            {
                out.print(Ansi.ansi().fg(Ansi.Color.RED));
            }
            // Flushing pushes the colour code out before the help text is printed.
            out.flush();
        }

        // Several keywords are printed as aliases on one line, for example {"ls", "list"} gives
        // "ls | list"; a single keyword is printed alone.
        if(this.keywords.length > 1)
        {
            boolean first = true;
            for(String keyword : this.keywords)
            {
                if(!first)
                {
                    out.print(" | ");
                }
                else
                {
                    first = false;
                }
                out.print(keyword);
            }
            out.println();
        }
        else
        {
            out.println(this.keywords[0]);
        }
        // The two-space prefix matches the continuation indent used when the description was
        // wrapped at construction, so every line of the description is indented alike.
        out.println("  " + this.description);
        out.flush();
        usage(out);

        // The reset is sent only to the console streams, the same ones that could have received a
        // colour code above.
        if(Ansi.isEnabled() && (out==console().out() || out==console().err()))
        {
            out.flush();
            out.print(Ansi.ansi().reset());
            out.flush();
        }
    }

    /**
     * Produce the usage information for the command
     * 
     * @param out
     */
    public void usage(PrintStream out)
    {
        // Builds the same cached text as usageHtml, so either method can be called first.
        if(this.usage == null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Usage:\n");
            builder.append("  ").append(this.keywords[0]).append(" ");
            for(OptionHandler handler : optionHandlers)
            {
                if(!handler.option.required()) builder.append("[");
                builder.append("-").append(handler.option.shortForm());
                if(!handler.option.required()) builder.append("] ");
                else builder.append(" ");
            }
            for(ArgumentHandler handler : argHandlers)
            {
                if(!handler.arg.required()) builder.append("[");
                builder.append("<").append(handler.arg.name()).append(">");
                if(!handler.arg.required()) builder.append("] ");
                else builder.append(" ");
            }
            builder.append("\n\n");

            String optionIndent ="       ";
            String optionNewlineIndent="           ";
            if(!optionHandlers.isEmpty())
            {
                for(OptionHandler handler : optionHandlers)
                {
                    StringBuilder optionUsage = new StringBuilder();
                    handler.appendUsage(optionUsage);
                    builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
                }
            }
            if(!argHandlers.isEmpty())
            {
                for(ArgumentHandler handler : argHandlers)
                {
                    StringBuilder optionUsage = new StringBuilder();
                    handler.appendUsage(optionUsage);
                    builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
                }
            }
            if(remaingArgsHandler != null)
            {
                StringBuilder optionUsage = new StringBuilder();
                remaingArgsHandler.appendUsage(optionUsage);
                builder.append(optionIndent).append(WordUtils.wrap(optionUsage.toString(), 68, "\n" + optionNewlineIndent, false)).append("\n");
            }

            this.usage = builder;
        }
        // Printing the builder prints its contents; since each detail entry already ends with a
        // newline, the output ends with a blank line.
        out.println(usage);
    }

    /**
     * Handler for arguments
     */
    private class ArgumentHandler implements Comparable<ArgumentHandler>
    {
        /**
         * The argument position
         */
        private final int position;
        /**
         * The argument spec
         */
        private final Argument arg;

        /**
         * The argument field
         */
        private final Field argField;

        /**
         * The set of valid options
         */
        private final HashSet<String> validOptions = new HashSet<String>();

        /**
         * Constructor
         * @param argField
         * @param arg
         */
        ArgumentHandler(Field argField, final Argument arg)
        {
            this.arg = arg;
            this.argField = argField;
            // The position drives the sort order used by run() and the match against argIndex in
            // complete().
            this.position = arg.position();
            // Allowed values are held in a HashSet for membership checks, so they are listed in
            // usage in hash order rather than the order declared.
            if(arg.validOptions().length > 0) this.validOptions.addAll(Arrays.asList(arg.validOptions()));
        }

        /**
         * Parses the given value
         * @param value
         * @throws IllegalArgumentException
         * @throws IllegalAccessException
         */
        public void parse(String value) throws IllegalArgumentException, IllegalAccessException
        {
            // A null value means fewer words were typed than there are argument handlers.
            if(value == null)
            {
                // The sentinel marks "no default", so only a real default replaces the missing
                // value.
                if(!NULL.equals(arg.defaultValue()))
                {
                    value = arg.defaultValue();
                }
                // A required argument with neither a word nor a default fails here. An optional
                // one without a default carries on with null.
                if(arg.required() && value == null)
                {
                    throw new IllegalArgumentException("Too few arguments. Expected value for '" + arg.name() + "'.");
                }
            }

            // Valid values are checked for any arg that has a value, whether required or not.
            if(value != null && (!this.validOptions.isEmpty() && !this.validOptions.contains(value)))
            {
                // A default value goes through this check too, so a default not among the allowed
                // values fails whenever the argument is omitted.
                throw new IllegalArgumentException(value + " is not a valid option for " + arg.name() + ". Expected one of " + this.validOptions);
            }

            // Converts by field type; a null leaves a primitive field unchanged and clears any
            // other field.
            setField(arg.name(), argField, value);
        }

        /**
         * Outputs the usage information for this argument
         * @param out
         */
        public void appendUsage(StringBuilder out)
        {
            // Produces entries such as "[mode: <fast|slow> Selects the mode default='fast']", with
            // brackets only around optional arguments.
            if(!arg.required()) out.append("[");
            out.append(arg.name() + ": ");

            if(!this.validOptions.isEmpty())
            {
                out.append("<");
                boolean first = true;
                for(String option : this.validOptions)
                {
                    if(!first) out.append("|");
                    first = false;
                    out.append(option);
                }
                out.append("> ");
            }

            out.append(arg.description());
            if(!NULL.equals(arg.defaultValue()))
            {
                out.append(" default='" + arg.defaultValue() + "'");
            }
            if(!arg.required()) out.append("]");
        }

        /**
         * {@inheritDoc}
         *
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(ArgumentHandler o)
        {
            // Sorts ascending by position. Collections.sort is stable, so handlers with equal
            // positions keep their relative order from the field scan.
            if(o.position == this.position) return 0;
            return this.position - o.position;
        }
    }

    /**
     * Handler for remaining args
     */
    private class RemainingArgsHandler
    {
        /**
         * The argument spec
         */
        private final RemainingArgs arg;

        /**
         * The argument field
         */
        private final Field argField;

        /**
         * Constructor
         * @param argField
         * @param arg
         * @throws IllegalArgumentException
         */
        RemainingArgsHandler(Field argField, final RemainingArgs arg)
        {
            this.arg = arg;
            this.argField = argField;

            // Only String and String[] fields are accepted, and the check runs at construction, so
            // a wrong type fails when the command is created rather than when it runs.
            if(!this.argField.getType().equals(String.class) && !this.argField.getType().equals(new String[0].getClass())) {
                throw new IllegalArgumentException("Invalid field type for remaining args: " + argField.getName() + "=" + argField.getType().getSimpleName() + ", expected String or String []");
            }
        }

        /**
         * Parse the given value
         * @param value
         * @throws IllegalArgumentException
         * @throws IllegalAccessException
         */
        public void parse(String[] value) throws IllegalArgumentException, IllegalAccessException
        {
            // A null and an empty array are treated the same: nothing followed the positional
            // arguments.
            if(value == null || value.length == 0)
            {
                // Required remaining args fail only without a default; a required one with a
                // default falls through to the default branch.
                if(arg.required() && NULL.equals(arg.defaultValue()))
                {
                    throw new IllegalArgumentException("Missing argument, expected " + arg.name());
                }
               else if(!NULL.equals(arg.defaultValue()))
               {
                   if(argField.getType().equals(String.class))
                   {
                       // A String field takes the default whole, as a single element.
                       value = new String[] { arg.defaultValue() };
                   }
                   else
                   {
                       // An array field gets the default passed through UtlText.parseAsArgs
                       // instead of as one element.
                       value = UtlText.parseAsArgs(arg.defaultValue(), false);
                   }
               }
               else
               {
                   // Optional with no default gives an empty array: an array field ends up
                   // non-null and empty, while a String field ends up null below.
                   value = new String[] { };
               }
            }

            if(argField.getType().equals(String.class))
            {
               String str = null;
               // Words are joined with single spaces, for example [a, b c] becomes "a b c"; with
               // requoteForSingleString each word first goes through UtlText.quoteAndEscape.
               if(value.length > 0) {
                   str = arg.requoteForSingleString() ? UtlText.quoteAndEscape(value[0]) : value[0];
                   for(int i = 1; i < value.length; ++i) {
                       str += " " + (arg.requoteForSingleString() ? UtlText.quoteAndEscape(value[i]) : value[i]);
                   }
               }
               argField.set(AnnotatedCommand.this, str);
            }
            else
            {
               // An array field receives the array as passed, which from run() is the slice copied
               // out of the arguments.
               argField.set(AnnotatedCommand.this, value);
            }
        }

        /**
         * Outputs the usage information for the given remaing args handler
         * @param out
         */
        public void appendUsage(StringBuilder out)
        {
            if(!arg.required()) out.append("[");
            out.append(arg.name() + ": ");

            out.append(arg.description());
            if(!NULL.equals(arg.defaultValue()))
            {
                out.append(" default='" + arg.defaultValue() + "'");
            }
            if(!arg.required()) out.append("]");
        }
    }

    /**
     * Handler for options
     */
    class OptionHandler
    {
        /**
         * The parser for the option
         */
        private final CmdLineParser.Option optionParser;

        /**
         * The option spec
         */
        private final Option option;

        /**
         * The option field
         */
        private final Field field;

        /**
         * If valid, then the valid values should contain the option
         * value
         */
        private final HashSet<String> validOptions = new HashSet<String>();

        /**
         * Constructor
         * @param field
         * @param option
         * @throws IllegalArgumentException
         */
        OptionHandler(Field field, final Option option) throws IllegalArgumentException
        {
            // The fields must be set before createOption(), which reads the field type and option
            // forms to register with the parser.
            this.field = field;
            this.option = option;
            this.optionParser = createOption();
            if(option.validOptions().length > 0)
            {
                this.validOptions.addAll(Arrays.asList(option.validOptions()));
            }
            optionsByLongForm.put(option.longForm(), this);
            // The short form is stored as a one-character string so complete() can look up the
            // text after a single dash.
            optionsByShortForm.put(""+option.shortForm(), this);
        }

        /**
         * Parses value
         * @throws IllegalArgumentException
         * @throws IllegalAccessException
         */
        public void parseOption() throws IllegalArgumentException, IllegalAccessException
        {
            // isAssignableFrom is also true for supertypes of the wrapper, so the first matching
            // branch in this order decides how such a field is read.
            if(this.field.getType().isAssignableFrom(Boolean.class) || this.field.getType() == Boolean.TYPE)
            {
                Boolean val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    // When a default exists it is passed to the parser as a fallback and returned
                    // whenever the option was not typed, so val is null only when there is neither
                    // a typed value nor a default.
                    val = (Boolean)parser.getOptionValue(this.optionParser, Boolean.parseBoolean(this.option.defaultValue()));
                }
                else
                {
                    val = (Boolean)parser.getOptionValue(this.optionParser);
                }

                // A required option fails only when it has no default and was not typed.
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                // Allowed values are compared as text, so a boolean option checks "true" or
                // "false".
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                // The field is written only when a value exists, so an absent option with no
                // default keeps the field's current value.
                if(val != null) this.field.setBoolean(AnnotatedCommand.this, val);
            }
            else if(this.field.getType().isAssignableFrom(Integer.class) || this.field.getType() == Integer.TYPE)
            {
                Integer val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    val = (Integer)parser.getOptionValue(this.optionParser, Integer.parseInt(this.option.defaultValue()));
                }
                else
                {
                    val = (Integer)parser.getOptionValue(this.optionParser);
                }

                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                // An integer value of 5 is checked against the string "5".
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                if(val != null) this.field.setInt(AnnotatedCommand.this, val);
            }
            else if(this.field.getType().isAssignableFrom(Double.class) || this.field.getType() == Double.TYPE)
            {
                Double val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    val = (Double)parser.getOptionValue(this.optionParser, Double.parseDouble(this.option.defaultValue()));
                }
                else
                {
                    val = (Double)parser.getOptionValue(this.optionParser);
                }
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                // Doubles are compared through toString, so a typed "1" becomes 1.0 and must be
                // listed as "1.0" among the allowed values.
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                if(val != null) this.field.setDouble(AnnotatedCommand.this, val);
            }
            else if(this.field.getType().isAssignableFrom(Float.class) || this.field.getType() == Float.TYPE)
            {
                Float val = null;
                Object value = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    // The Float default is passed as a Float object, while a typed value comes
                    // back as a String, so value may hold either type.
                    value = parser.getOptionValue(this.optionParser, Float.parseFloat(this.option.defaultValue()));
                }
                else
                {
                    value = parser.getOptionValue(this.optionParser);
                }
                // float options are parsed as strings, so supplied values need converting
                val = value instanceof String ? Float.valueOf((String)value) : (Float)value;
                // Float.valueOf throws on text that is not a number; run() catches that as a
                // parsing error.
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                if(val != null) this.field.setFloat(AnnotatedCommand.this, val);
            }
            else if(this.field.getType().isAssignableFrom(Long.class) || this.field.getType() == Long.TYPE)
            {
                Long val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    val = (Long)parser.getOptionValue(this.optionParser, Long.parseLong(this.option.defaultValue()));
                }
                else
                {
                    val = (Long)parser.getOptionValue(this.optionParser);
                }
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                if(val != null) this.field.setLong(AnnotatedCommand.this, val);
            }
            else if(this.field.getType().isAssignableFrom(String.class))
            {
                String val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    val = (String)parser.getOptionValue(this.optionParser, this.option.defaultValue());
                }
                else
                {
                    val = (String)parser.getOptionValue(this.optionParser);
                }
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                // Unlike the other branches, a String field is written even with null, so an
                // absent String option with no default clears the field on each run.
                field.set(AnnotatedCommand.this, val);
            }
            else
            {
                // File and enum fields were registered as string options, so their text is read
                // here and converted by setField.
                String val = null;
                if(!NULL.equals(this.option.defaultValue()))
                {
                    val = (String)parser.getOptionValue(this.optionParser, this.option.defaultValue());
                }
                else
                {
                    val = (String)parser.getOptionValue(this.optionParser);
                }
                if(val == null && this.option.required()) throw new IllegalArgumentException("Option " + this.option.longForm() + " is a required value");
                if(val != null && !this.validOptions.isEmpty() && !this.validOptions.contains(val.toString())) throw new IllegalArgumentException(val + " is not a valid option for " + this.option.longForm() + ". Expected one of " + this.validOptions);
                // The long form is passed as the name used in conversion error messages.
                setField(this.option.longForm(), this.field, val);
            }
        }

        /**
         * Creates the option based on the type
         * @return The option instance appropriate for the type
         * @throws IllegalArgumentException on unsupported type
         */
        private CmdLineParser.Option createOption() throws IllegalArgumentException
        {
            // Boolean, integer, double and long fields get typed jargs options; float, string,
            // File and enum fields are registered as string options and converted afterwards.
            if(this.field.getType().isAssignableFrom(Boolean.class) || this.field.getType() == Boolean.TYPE)
            {
                // A boolean option is a flag taking no value; its presence reads as true.
                return parser.addBooleanOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(Integer.class) || this.field.getType() == Integer.TYPE)
            {
                return parser.addIntegerOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(Double.class) || this.field.getType() == Double.TYPE)
            {
                return parser.addDoubleOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(Float.class) || this.field.getType() == Float.TYPE)
            {
                // Float is registered as a string option, which is why parseOption converts a
                // typed value itself.
                return parser.addStringOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(Long.class) || this.field.getType() == Long.TYPE)
            {
                return parser.addLongOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(String.class))
            {
                return parser.addStringOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isAssignableFrom(File.class))
            {
                return parser.addStringOption(this.option.shortForm(), this.option.longForm());
            }
            else if(this.field.getType().isEnum())
            {
                return parser.addStringOption(this.option.shortForm(), this.option.longForm());
            }
            else
            {
                // Any other field type aborts construction of the command.
                throw new IllegalArgumentException("Unsupported option field type " + this.field.getType().getSimpleName());
            }
        }
        
        /**
         * Output the option usage 
         * @param out
         */
        public void appendUsage(StringBuilder out)
        {
            // Produces entries such as "[<-h|--help> Displays this help message
            // (default='false')]", with brackets only around optional options.
            if(!this.option.required()) out.append("[");
            out.append("<-" + this.option.shortForm() + "|--"+this.option.longForm() +"> ");
            if(!this.validOptions.isEmpty())
            {
                out.append("<");
                boolean first = true;
                for(String option : this.validOptions)
                {
                    if(!first) out.append("|");
                    first = false;
                    out.append(option);
                }                
                out.append("> ");
            }
            out.append(this.option.description());
            if(!NULL.equals(this.option.defaultValue()))
            {
                out.append(" (default='" + this.option.defaultValue() + "')");
            }
            if(!this.option.required()) out.append("]");
        }
        
        /**
         * Output the usage information for the option as html
         * 
         * @param out
         */
        public void appendHtmlUsage(StringBuilder out)
        {
            // Builds exactly the same text as appendUsage.
            if(!this.option.required()) out.append("[");
            out.append("<-" + this.option.shortForm() + "|--"+this.option.longForm() +"> ");
            if(!this.validOptions.isEmpty())
            {
                out.append("<");
                boolean first = true;
                for(String option : this.validOptions)
                {
                    if(!first) out.append("|");
                    first = false;
                    out.append(option);
                }
                out.append("> ");
            }
            out.append(this.option.description());
            if(!NULL.equals(this.option.defaultValue()))
            {
                out.append(" (default='" + this.option.defaultValue() + "')");
            }
            if(!this.option.required()) out.append("]");
        }
    }

    /**
     * Configuration annotation for a command
     */
    @SuppressWarnings("javadoc")
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command
    {
        /**
         * The description for the command
         */
        String description();

        /**
         * A list of the keywords used to invoke this command
         */
        String[] keywords();

        /**
         * Should the command be hidden from the user - i.e. hidden from the help
         */
        boolean hidden() default false;

        /**
         * Is the command disabled
         */
        boolean disabled() default false;

        /**
         * If set to true, then run() will parse options and strip away option values from the arg values.
         * If set to false, it is up to the command run() implementation to process the arguments and parse options
         * themselves. Note that all arguments are preserved in this case including those that are valid options.
         */
        boolean parseOptions() default true;

        /**
         * Should arguments preserve existing quotes - default is false.
         */
        boolean preserveArgumentQuotes() default false;
    }

    /**
     * Configuration annotation for an option
     */
    @SuppressWarnings("javadoc")
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Option
    {
        /**
         * Used in "-x" form in usage and completion, and as the key in the short-form lookup map.
         */
        char shortForm();
        String longForm();
        String description();
        /**
         * This default must stay identical to NULL, which every handler compares against to decide
         * whether a default exists.
         */
        String defaultValue() default "$NONE$";
        /**
         * Options are optional by default, while arguments and remaining args are required by
         * default.
         */
        boolean required() default false;
        /**
         * Values are compared with the text form of the parsed value, as parseOption does.
         */
        String[] validOptions() default {};
    }

    /**
     * Configuration annotation for an argument
     */
    @SuppressWarnings("javadoc")
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument
    {
        String name();
        String description();
        /**
         * Sort key for positional arguments; completion matches the first positional word to
         * position 1, the second to 2, and so on.
         */
        int position();
        String defaultValue() default "$NONE$";
        /**
         * With the default true, a missing word with no default makes run() fail before execute().
         */
        boolean required() default true;
        String[] validOptions() default {};
    }

    /**
     * Configuration annotation for the remaining arguments
     */
    @SuppressWarnings("javadoc")
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RemainingArgs
    {
        String name();
        String description();
        String defaultValue() default "$NONE$";
        boolean required() default true;
        /**
         * When the remaining args fill a single String field, each word is quoted and escaped
         * before joining.
         */
        boolean requoteForSingleString() default false;
    }

    /**
     * Sets the given field to the given string value
     * 
     * @param name The name of the field
     * @param field The field
     * @param value The string representation of the value
     */
    private void setField(String name, Field field, String value) throws IllegalArgumentException, IllegalAccessException
    {
        // A missing value clears reference fields but leaves primitive fields at their current
        // value, since a primitive cannot hold null.
        if(value == null)
        {
            if(!field.getType().isPrimitive())
            {
                field.set(this, null);
            }
            return;
        }

        // String is tested first; the later branches handle text that must be converted.
        if(field.getType().isAssignableFrom(String.class))
        {
            field.set(this,  value);
        }
        else if(field.getType().isAssignableFrom(Boolean.class) || field.getType() == Boolean.TYPE)
        {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
            // becomes false rather than an error.
            field.set(this, Boolean.parseBoolean(value));
        }
        else if(field.getType().isAssignableFrom(Integer.class) || field.getType() == Integer.TYPE)
        {
            // Integer, double, long and float parse errors throw NumberFormatException, a kind of
            // IllegalArgumentException that run() reports as a parsing error.
            field.set(this, Integer.parseInt(value));
        }
        else if(field.getType().isAssignableFrom(Double.class) || field.getType() == Double.TYPE)
        {
            field.set(this, Double.parseDouble(value));
        }
        else if(field.getType().isAssignableFrom(Long.class) || field.getType() == Long.TYPE)
        {
            field.set(this, Long.parseLong(value));
        }
        else if(field.getType().isAssignableFrom(Float.class) || field.getType() == Float.TYPE)
        {
            field.set(this, Float.parseFloat(value));
        }
        else if(field.getType().isAssignableFrom(String.class))
        {
            field.set(this,  value);
        }
        else if(field.getType().isAssignableFrom(File.class))
        {
            // The path text goes through UtlFile.expandPath before the File is created.
            field.set(this, new File(UtlFile.expandPath(value)));
        }
        else if(field.getType().isEnum())
        {
            try {
                // The enum's static valueOf is called reflectively and needs the exact constant
                // name, so for an enum with the constant FAST the text "fast" fails. Any exception
                // from the lookup, as well as a null result, ends in the conversion error below.
                Object val = field.getType().getMethod("valueOf", String.class).invoke(null, value);
                if(val != null) {
                    field.set(this, val);
                    return;
                }
            }
            catch(Exception e) {
                // fall through to the conversion error below
            }
            throw new IllegalArgumentException("Unable to convert " + value + " to " + field.getType().getSimpleName() + " for '" + name + "'");
        }
        else
        {
            // Fields of any other type cannot be set from text.
            throw new IllegalArgumentException("Unable to convert " + value + " to " + field.getType().getSimpleName() + " for '" + name + "'");
        }
    }

    /**
     * Completes the word at the cursor for this command's options, option values and positional
     * arguments. It returns the buffer offset where the candidates start, or -1 when it has none.
     */
    @Override
    public int complete(String buffer, int cursor, List<CharSequence> candidates)
    {
        // Returning the delimiters makes every single space its own token, so the summed token
        // lengths in pos always equal the offset of the current token in the buffer.
        StringTokenizer tokenizer = new StringTokenizer(buffer, " ", true);

        // args is split on single spaces, so two spaces in a row give an empty entry; lastArgPos
        // is an index into this array and counts only the non-space tokens seen.
        String args[] = buffer.trim().split(" ");

        // pos is the buffer offset reached so far; lastArgPos indexes args so that
        // args[lastArgPos] is the word before the current token.
        int pos = 0;
        int lastArgPos = 0;
        // Stays true until the first word that is neither an option nor a required option's value.
        boolean inOptions = true;
        // argIndex counts the arguments seen so far, starting at position 1.
        int argIndex = 1;
        // The first token, normally the command keyword, is skipped and only advances pos. An
        // empty buffer has no first token, and nextToken throws NoSuchElementException.
        String token = tokenizer.nextToken();
        pos += token.length();

        while(tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextToken();
            // delim is true when the token holds non-space text and false for a single-space
            // delimiter token.
            boolean delim = token.trim().length() > 0;
            // For "cmd -f x", while the token is "x" lastArgPos is 1, so lastArg is "-f".
            String lastArg = args[lastArgPos];

            // Only the token that reaches the cursor is completed; earlier tokens just update the
            // option and argument state in the else branch.
            if(pos + token.length() >= cursor)
            {
                // For "--h" the text after the dashes is "h", so with options help and host both
                // "--help" and "--host" are offered.
                if(token.startsWith("--"))
                {
                    String match = "";
                    if(token.length() > 2)
                    {
                        match = token.substring(2);
                    }

                    ArrayList<String> possibleOptions = new ArrayList<String>();
                    for(OptionHandler handler : this.optionHandlers)
                    {
                        if(handler.option.longForm().startsWith(match))
                        {
                            possibleOptions.add("--" + handler.option.longForm());
                        }
                    }
                    // StringsCompleter returns 0 when it finds matches, so adding pos gives the
                    // offset where this token starts in the buffer.
                    int rc = new StringsCompleter(possibleOptions).complete(token, cursor, candidates);
                    if(rc != -1)
                    {
                        return pos + rc;
                    }
                    else
                    {
                        return rc;
                    }
                }
                else if(token.equals("-"))
                {
                    // Only a bare "-" lists every short form; a partly typed "-v" goes on to the
                    // value and argument branches below.
                    ArrayList<String> possibleOptions = new ArrayList<String>();
                    for(OptionHandler handler : this.optionHandlers)
                    {
                        possibleOptions.add("-" + handler.option.shortForm());
                    }
                    int rc = new StringsCompleter(possibleOptions).complete(token, cursor, candidates);
                    if(rc != -1)
                    {
                        return pos + rc;
                    }
                    else
                    {
                        return rc;
                    }
                }


                // process the option values and arguments
                else if(inOptions)
                {
                    // last arg is a potentially a valid option - find that option
                    OptionHandler optionHandler = null;
                    // The previous word is checked against the lookup maps to see whether the
                    // current token is that option's value.
                    if(lastArg.startsWith("--") && lastArg.length() >= 3)
                    {
                        optionHandler = optionsByLongForm.get(lastArg.substring(2));
                    }
                    else if(lastArg.startsWith("-") && lastArg.length() == 2)
                    {
                        optionHandler = optionsByShortForm.get(lastArg.substring(1));
                    }

                    if(optionHandler != null)
                    {
                        // valid options specified
                        if(optionHandler.option.validOptions().length > 0)
                        {
                            // Allowed values take priority over the field type as the source of
                            // candidates.
                            int rc = new StringsCompleter(Arrays.asList(optionHandler.option.validOptions())).complete(token, cursor, candidates);
                            if(rc != -1)
                            {
                                return pos + rc;
                            }
                            else
                            {
                                return rc;
                            }
                        }
                        // enum type - use enum type values
                        else if(optionHandler.field.getType().isEnum())
                        {
                            // The candidates are the constant names of the field's enum type.
                            int rc = new EnumCompleter((Class<? extends Enum<?>>) optionHandler.field.getType()).complete(token, cursor, candidates);
                            if(rc != -1)
                            {
                                return pos + rc;
                            }
                            else
                            {
                                return rc;
                            }
                        }
                        // for file based option values, just provide normal file completion
                        else if(optionHandler.field.getType().equals(File.class))
                        {
                            // As in the argument branches, the token is handed to the file
                            // completer and pos is added to its result.
                            int rc = new FileNameCompleter().complete(token, cursor, candidates);
                            if(rc != -1)
                            {
                                return pos + rc;
                            }
                            else
                            {
                                return rc;
                            }
                        }
                        // default mandatory option values and NO autocompletion
                        else if(optionHandler.option.required() && optionHandler.option.defaultValue().equals("$NONE$"))
                        {
                            // A required option without a default expects free text, so no
                            // candidates are offered.
                            return -1;
                        }
                    }
                    else
                    {
                        // No option precedes the token, so it is treated as a positional word. In
                        // this branch no positional word has been counted yet, so argIndex is
                        // still 1.
                        for(ArgumentHandler argHandler : this.argHandlers)
                        {
                            if(argHandler.position == argIndex)
                            {
                                // valid arguments specified
                                if(argHandler.arg.validOptions().length > 0)
                                {
                                    int rc = new StringsCompleter(Arrays.asList(argHandler.arg.validOptions())).complete(token, cursor, candidates);
                                    if(rc != -1)
                                    {
                                        return pos + rc;
                                    }
                                    else
                                    {
                                        return rc;
                                    }
                                }
                                // enum type - use enum type values
                                else if(argHandler.argField.getType().isEnum())
                                {
                                    int rc = new EnumCompleter((Class<? extends Enum<?>>) argHandler.argField.getType()).complete(token, cursor, candidates);
                                    if(rc != -1)
                                    {
                                        return pos + rc;
                                    }
                                    else
                                    {
                                        return rc;
                                    }
                                }
                                // for file based option values, just provide normal file completion
                                else if(argHandler.argField.getType().equals(File.class))
                                {
                                    int rc = new FileNameCompleter().complete(token, cursor, candidates);
                                    if(rc != -1)
                                    {
                                        return pos + rc;
                                    }
                                    else
                                    {
                                        return rc;
                                    }
                                }
                            }
                        }
                    }
                }
                // process the argument
                else {
                    // After the first positional word, option values are no longer looked up; the
                    // token is matched to the argument whose position equals argIndex.
                    for(ArgumentHandler argHandler : this.argHandlers)
                    {
                        if(argHandler.position == argIndex)
                        {
                            // valid arguments specified
                            if(argHandler.arg.validOptions().length > 0)
                            {
                                int rc = new StringsCompleter(Arrays.asList(argHandler.arg.validOptions())).complete(token, cursor, candidates);
                                if(rc != -1)
                                {
                                    return pos + rc;
                                }
                                else
                                {
                                    return rc;
                                }
                            }
                            // enum type - use enum type values
                            else if(argHandler.argField.getType().isEnum())
                            {
                                int rc = new EnumCompleter((Class<? extends Enum<?>>) argHandler.argField.getType()).complete(token, cursor, candidates);
                                if(rc != -1)
                                {
                                    return pos + rc;
                                }
                                else
                                {
                                    return rc;
                                }
                            }
                            // for file based option values, just provide normal file completion
                            else if(argHandler.argField.getType().equals(File.class))
                            {
                                int rc = new FileNameCompleter().complete(token, cursor, candidates);
                                if(rc != -1)
                                {
                                    return pos + rc;
                                }
                                else
                                {
                                    return rc;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                boolean isOption = false;
                boolean isOptionValue = false;

                // Any word starting with a dash counts as an option name and does not advance the
                // positional count.
                if(token.startsWith("--") || token.startsWith("-"))
                {
                    isOption = true;
                }

                // lastArgPos of 0 means the previous word is the command keyword, so it cannot be
                // an option.
                if(lastArgPos >= 1)
                {
                    OptionHandler optionHandler = null;
                    if(lastArg.startsWith("--") && lastArg.length() >= 3)
                    {
                        optionHandler = optionsByLongForm.get(lastArg.substring(2));
                    }
                    else if(lastArg.startsWith("-") && lastArg.length() == 2)
                    {
                        optionHandler = optionsByShortForm.get(lastArg.substring(1));
                    }
                    // Only options that are required and have no default are assumed to take the
                    // next word as their value.
                    if(optionHandler != null && optionHandler.option.required() && optionHandler.option.defaultValue().equals("$NONE$"))
                    {
                        isOptionValue = true;
                    }
                }

                // For "cmd -f v a" with -f required and no default, "v" is skipped as its value
                // and "a" raises argIndex to 2, so a token typed next matches position 2.
                if(delim && !isOption && !isOptionValue)
                {
                    argIndex++;
                    inOptions = false;
                }
            }

            // Move the arg position index if the token is not white space
            if(delim)
            {
                // Only words move the index, keeping args[lastArgPos] on the previous word as long
                // as words are separated by single spaces.
                lastArgPos++;
            }

            // Advancing past the token keeps pos at the start of the next token.
            pos += token.length();
        }
        // Reached when the cursor lies beyond every token, when only the keyword was typed, or
        // when no branch produced candidates.
        return -1;
    }
}
