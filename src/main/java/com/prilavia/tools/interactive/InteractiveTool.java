/*
 * Runs a command shell over a jline ConsoleReader, either interactively on standard input or over
 * a stream or script file, and hands each input line to a registered command chosen by its first
 * token. Commands and config properties are found by reflection: annotated nested classes become
 * commands, and ConfigProperty fields get a ConfigPropertyHandler that parses, validates, stores
 * and reports the value. The private run method owns one session: it binds the reader, sends out
 * and err through it, loops reading lines into executeCommand, and ends in close, which runs
 * hooks, flushes history and saves changed config.
 */
package com.prilavia.tools.interactive;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.ci.ProductInfo;
import com.prilavia.config.Config;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlStr;
import com.prilavia.util.UtlTableFormatter;
import com.prilavia.util.UtlTailoring;
import com.prilavia.util.UtlText;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlUnit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import jline.TerminalFactory;
import jline.console.ConsoleReader;
import jline.console.Operation;
import jline.console.UserInterruptException;
import jline.console.completer.CandidateListCompletionHandler;
import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;
import jline.console.history.FileHistory;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiString;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The <code>InteractiveTool</code> class is a framework for building
 * interactive, command oriented tools to present a user experience similar to
 * Unix CLI shells. Tool commands can be given via an interactive REPL, or
 * from an input stream or script file for non-interactive use.
 * <p />
 * Commands are registered with the InteractiveTool via the
 * {@link InteractiveTool#registerCommand(com.prilavia.tools.interactive.commands.Command)}
 * method. Annotated commands (see {@link AnnotatedCommand}) declared as nested
 * classes can be registered using
 * {@link InteractiveTool#registerAnnotatedCommands(Object)}.
 * <p>
 * Tool configuration fields can be declared using the {@link ConfigProperty}
 * annotation. This allows tool users to configure a tool using the 'get',
 * 'set' and 'reset' built-in commands, and allows configuration values to be
 * persisted and reloaded.
 * <p>
 * When interactive, the tool installs a SIG_INT handler while a command runs
 * that offers to interrupt the running command. The escape key is bound to
 * user interrupt.
 */
public final class InteractiveTool implements com.prilavia.tools.interactive.commands.Command.Console
{
    /**
     * Default of the annotation's defaultValue attribute, needed because an annotation attribute
     * cannot default to null; ConfigPropertyHandler turns it back into a null default, so this
     * exact text can never serve as a real default value.
     */
    private static final String NIL = "$NIL";
    
    /**
     * Also used to build the per-user config and history paths: spaces become underscores and the
     * result is lowercased, so the default name maps to the folder interactive_tool.
     */
    private String name;
    /**
     * The loop appends ">" and a space, so a prompt of "db" shows as "db> ", and a null prompt
     * shows as "> ".
     */
    private String prompt;
    /**
     * Supplies the banner line, banner width, component version string and vendor name printed
     * when an interactive session starts.
     */
    private ProductInfo productInfo;

    // Reader
    private ConsoleReader reader;
    /**
     * Colour used for the prompt, the banner lines and the interrupt and exit questions.
     */
    private Ansi.Color promptColor = Ansi.Color.CYAN;
    /**
     * Thread running the command loop, set when a session starts and cleared by close. The SIGINT
     * handler is installed only for commands run on this thread, and interrupting a command
     * targets it.
     */
    private Thread readerThread;
    /**
     * Non-null only while a top-level interactive command runs; nested calls, such as lines run by
     * the script command, find it set and run without installing a second handler.
     */
    private InterruptHandler interruptHandler;
    /**
     * Written by the signal handler thread and by close, read by the loop on the reader thread,
     * hence volatile; once true the loop stops before its next prompt.
     */
    private volatile boolean closeRequested = false;

    // Output streams
    private Thread shutdownHook;
    /**
     * Start as the process streams; run swaps both for streams that print through the reader, and
     * close puts the process streams back.
     */
    private PrintStream out = System.out;
    private PrintStream err = System.err;

    // History support
    private FileHistory history;
    /**
     * True only for the no-argument run on standard input. It enables the banner, history,
     * completion, the SIGINT prompt, the long-command timing note and the marking of config as
     * dirty by set and reset.
     */
    private boolean interactive;

    /**
     * Configuration property parser
     */
    public interface PropertyParser
    {
        /**
         * Parse the value specified by <code>value</code> using the
         * <code>default</code>value if value is null
         * 
         * @param value
         *            - the value to parse
         * @param defaulValue
         *            - the default value to use if value is null
         */
        public Object parse(String value, String defaulValue) throws IllegalArgumentException;
    }

    /**
     * A place holder Property parser used as a sentinel to identify properties
     * without custom property parsers.
     */
    private final static class PassThroughPropertyParser implements PropertyParser
    {
        /**
         * Returns the input unchanged and ignores the default. ConfigPropertyHandler never builds
         * this class: it treats it as the mark that no custom parser was named.
         */
        @Override
        public Object parse(String value, String defaulValue)
            throws IllegalArgumentException
        {
            return value;
        }
    }

    /**
     * Boolean Property parser - treats on/enabled/true as true and anything
     * else as false
     */
    public final static class BooleanPropertyParser implements PropertyParser
    {
        @Override
        public Boolean parse(String value, String defaultValue)
            throws IllegalArgumentException
        {
            // A null or blank value falls back to the default, so resetting the stacktraces
            // property, whose default is "off", yields false.
            if(value == null || value.trim().length() == 0) {
                value = defaultValue;
            }

            // Only "on" is matched ignoring case; "enabled" and "true" must match exactly, so
            // "TRUE" yields false. Every other value, including a null default, also yields false.
            if("on".equalsIgnoreCase(value) || "enabled".equals(value) || "true".equals(value)) {
                return true;
            }

            return false;

        }
    }

    /**
     * Duration Property parser that accepts an optional duration unit - see
     * {@link UtlUnit#parseDuration}. If unspecified the default unit is used.
     */
    public final static class TimePropertyParser implements PropertyParser
    {
        /**
         * Unit assumed when the value carries no suffix.
         */
        final TimeUnit defaultUnit;
        /**
         * Unit in which the parsed duration is expressed.
         */
        final TimeUnit targetUnit;

        /**
         * Package-private, so ConfigPropertyHandler's reflective no-argument lookup would not find
         * it; handlers build it directly from the annotation's time units instead.
         */
        TimePropertyParser(TimeUnit defaultUnit, TimeUnit targetUnit)
        {
            this.defaultUnit = defaultUnit;
            this.targetUnit = targetUnit;
        }

        @Override
        public Double parse(String value, String defaultValue)
            throws IllegalArgumentException
        {
            // A blank value is replaced by the default before parsing, so a property left unset
            // still parses its annotation default, such as "5 seconds".
            if(value == null || value.trim().length() == 0) {
                value = defaultValue;
            }

            // Both units go to UtlUnit.parseDuration, which reads a bare number in defaultUnit and
            // returns the result as a Double in targetUnit.
            return UtlUnit.parseDuration(value, defaultUnit, targetUnit);
        }
    }

    /**
     * Bytes Property parser that accepts an optional suffix for bytes size.
     */
    public final static class BytesPropertyParser implements PropertyParser
    {
        /**
         * Unit assumed when the value has no size suffix.
         */
        final UtlUnit.ByteUnit defaultUnit;
        /**
         * Unit in which the parsed size is expressed.
         */
        final UtlUnit.ByteUnit targetUnit;

        /**
         * Package-private like the time parser, and likewise built directly by
         * ConfigPropertyHandler when the annotation's unit is Bytes.
         */
        BytesPropertyParser(UtlUnit.ByteUnit defaultUnit, UtlUnit.ByteUnit targetUnit)
        {
            this.defaultUnit = defaultUnit;
            this.targetUnit = targetUnit;
        }

        @Override
        public Double parse(String value, String defaultValue)
            throws IllegalArgumentException
        {
            // A blank value takes the default first, so UtlUnit.parseBytes always sees the
            // annotation default when nothing else was given.
            if(value == null || value.trim().length() == 0) {
                value = defaultValue;
            }

            return UtlUnit.parseBytes(value, defaultUnit, targetUnit);
        }
    }

    /**
     * Binds one ConfigProperty field of a container object to its name, default, parser and
     * allowed options. setValue is the single path through which the set, reset and load flows
     * change the field, and it notifies the change handlers after each successful write.
     */
    static class ConfigPropertyHandler
    {
        final ConfigProperty annotation;
        final Object container;
        final Field field;
        /**
         * Null when the annotation left defaultValue at the sentinel, which makes setValue, load
         * and reset skip default substitution.
         */
        final String defaultValue;
        final UtlUnit.Unit unit;
        /**
         * Allowed values; for non-String fields they are stored lowercased so they match the
         * lowercased text of the converted value in setValue.
         */
        private final HashSet<String> validOptions = new HashSet<String>();
        /**
         * Called after every successful setValue, including at load and reset time; being a
         * HashSet, a handler added twice is kept once and call order is not defined.
         */
        final HashSet<PropertyChangeHandler> changeHandlers = new HashSet<PropertyChangeHandler>();
        /**
         * Null for a field with neither unit nor custom parser; the raw string then goes straight
         * to UtlDataTypes.convert.
         */
        final PropertyParser parser;

        ConfigPropertyHandler(Object container, Field field, ConfigProperty annotation)
            throws InstantiationException, IllegalAccessException
        {
            this.container = container;
            this.annotation = annotation;
            this.field = field;
            // Maps the sentinel back to null so later code can test for the absence of a default
            // directly.
            this.defaultValue = annotation.defaultValue().equals(NIL) ? null : annotation.defaultValue();
            this.unit = annotation.unit();
            // A custom parser and a unit are mutually exclusive, and the unit parsers are built
            // only while the parser attribute is still the pass-through marker.
            if(annotation.parser() != PassThroughPropertyParser.class) {
                if(unit != UtlUnit.Unit.None) {
                    throw new IllegalArgumentException("ConfigProperty annotation on " + field.toString() + " cannot specify both parser and unit properties");
                }

                Class<? extends PropertyParser> parserClass = annotation.parser();
                PropertyParser parser = null;
                // Tries the public no-argument constructor first. If that throws for any reason, a
                // public static no-argument create method is tried, and if neither works the
                // handler is not built and a RuntimeException naming the property propagates.
                try {
                    Constructor<?> constructor = parserClass.getConstructor();
                    if(constructor != null) {
                        constructor.setAccessible(true);
                        parser = (PropertyParser)constructor.newInstance();
                    } else {
                        parser = parserClass.newInstance();
                    }
                } catch(Exception e) {
                    try {
                        Method factoryMethod = parserClass.getMethod("create");
                        factoryMethod.setAccessible(true);
                        parser = (PropertyParser)factoryMethod.invoke(null);
                    } catch(NoSuchMethodException nsme) {
                        throw new RuntimeException("Couldn't instantiate property parser for '" + annotation.name() + "' and no static create factory method found: " + e.getMessage(), e);
                    } catch(Exception e2) {
                        throw new RuntimeException("Couldn't instantiate property parser for '" + annotation.name() + "' via create method (" + e.getMessage() + ") and no accessible zero arg constructor.", e2);
                    }
                } finally {
                    this.parser = parser;
                }
            } else {
                // Time and Bytes get their unit parsers configured from the annotation's default
                // and target units; None leaves the parser null so values go to plain type
                // conversion.
                switch(this.unit) {
                    case Time:
                        this.parser = new TimePropertyParser(annotation.defaultTimeUnit(), annotation.targetTimeUnit());
                        break;
                    case Bytes:
                        this.parser = new BytesPropertyParser(annotation.defaultByteUnit(), annotation.targetByteUnit());
                        break;
                    case None:
                        this.parser = null;
                        break;
                    default:
                        this.parser = null;
                        break;
                }
            }

            // For the stacktraces field, a boolean, the options on, off, true and false are stored
            // lowercased and checked later against the text of the parsed Boolean.
            if(annotation.validOptions().length > 0) {
                for(String option : annotation.validOptions()) {
                    if(field.getType() != String.class)
                    // for non string fields, valid options are compared in lower case
                    {
                        option = option.toLowerCase();
                    }
                    validOptions.add(option);
                }
            }
        }

        /**
         * Order matters: parse so that a Boolean or Double is checked, fall back to the default
         * when the result is null, check the options, convert to the field type and write, then
         * notify. For stacktraces, "On" parses to true, "true" is an allowed option, and the field
         * becomes true; null parses the default "off" to false.
         */
        public void setValue(Object value)
            throws IllegalArgumentException, IllegalAccessException
        {
            // asString keeps null as null, so a parser sees a missing value rather than the text
            // "null" and substitutes its default.
            if(parser != null) {
                value = parser.parse(asString(value), defaultValue);
            }

            // Matters mostly for fields without a parser: a null from reset, or from a load with
            // no saved value, takes the annotation default.
            if(value == null && defaultValue != null) {
                value = defaultValue;
            }

            // A value still null here, when there is no default, skips the option check and goes
            // to conversion as null.
            if(value != null) {
                String strValue = asString(value);
                if(field.getType() != String.class) {
                    // Non-String fields compare lowercased, so a Boolean true becomes "true"
                    // before the lookup in validOptions.
                    strValue = strValue.toLowerCase();
                }
                if(!validOptions.isEmpty() && !validOptions.contains(strValue)) {
                    throw new IllegalArgumentException(value + " is not a valid option for " + annotation.name() + ". Expected one of " + validOptions);
                }
            }

            // Any conversion or reflection failure is rethrown as IllegalArgumentException with
            // the property name and value, and in that case no change handler is called.
            try {
                field.set(container, UtlDataTypes.convert(field.getType(), value));
            } catch(Throwable t) {
                throw new IllegalArgumentException("Error setting '" + annotation.name() + " value to '" + value + "': " + t.getMessage(), t);
            }
            // Handlers get the parsed value before conversion, for example a Double for a time
            // property even though the field itself may be an int.
            for(PropertyChangeHandler handler : changeHandlers) {
                handler.onPropertyChange(annotation.name(), value);
            }
        }

        /**
         * Renders the field for saving. A non-String value of a unit property gets the target
         * unit's suffix, so a threshold of 5 with a SECONDS target becomes "5s", which load later
         * gives back to the time parser.
         */
        public String getValue()
            throws IllegalArgumentException, IllegalAccessException
        {
            Object value = field.get(container);
            if(value == null) {
                return null;
            }

            String valueStr = String.valueOf(field.get(container));
            // A String-typed field is returned as stored with no suffix added, as are fields whose
            // unit is None.
            switch(unit) {
                case Bytes:
                    if(!(value instanceof String)) {
                        // Bytes values get the target byte unit's name as their suffix.
                        valueStr = valueStr + annotation.targetByteUnit().toString();
                    }
                    break;
                case Time:
                    if(!(value instanceof String)) {
                        // TimeUnit has exactly these seven constants, so every target unit gets a
                        // suffix.
                        switch(annotation.targetTimeUnit()) {
                            case DAYS:
                                valueStr = valueStr + "d";
                                break;
                            case HOURS:
                                valueStr = valueStr + "h";
                                break;
                            case MICROSECONDS:
                                valueStr = valueStr + "us";
                                break;
                            case MILLISECONDS:
                                valueStr = valueStr + "ms";
                                break;
                            case MINUTES:
                                valueStr = valueStr + "m";
                                break;
                            case NANOSECONDS:
                                valueStr = valueStr + "ns";
                                break;
                            case SECONDS:
                                valueStr = valueStr + "s";
                                break;
                        }
                    }
                    break;
            }

            return valueStr;
        }

        /**
         * Display form for the property table. A unit value is converted from its target unit to
         * bytes or nanoseconds, cast to long and formatted by UtlUnit; for the threshold field, 5
         * with a SECONDS target becomes 5,000,000,000 nanoseconds before formatting.
         */
        public String getReadableValue()
            throws IllegalArgumentException, IllegalAccessException
        {
            Object value = field.get(container);
            if(value == null) {
                return null;
            }

            String valueStr = String.valueOf(field.get(container));
            switch(unit) {
                case Bytes:
                    if(!(value instanceof String)) {
                        valueStr = UtlUnit.readableBytesSize((long)UtlUnit.parseBytes(valueStr, annotation.targetByteUnit(), UtlUnit.ByteUnit.Bytes));
                    }
                    break;
                case Time:
                    if(!(value instanceof String)) {
                        valueStr = UtlUnit.formatDuration((long)UtlUnit.parseDuration(valueStr, annotation.targetTimeUnit(), TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    }
                    break;
            }

            return valueStr;
        }

        /**
         * Reads the saved text, or the default when the name is absent, through setValue. If that
         * fails and a different default exists, the default is applied and an
         * IllegalArgumentException reports the substitution, so the field is left holding a valid
         * value; otherwise the first failure is rethrown.
         */
        public void load(Properties configProperties)
            throws IllegalArgumentException, IllegalAccessException
        {
            // Properties.getProperty returns the given default, here possibly null, when the key
            // is missing.
            String value = configProperties.getProperty(annotation.name(), defaultValue);
            try {
                setValue(value);
            } catch(RuntimeException re) {
                if(defaultValue != null && !defaultValue.equals(value)) {
                    setValue(defaultValue);
                    throw new IllegalArgumentException("Failed to set '" + annotation.name() + "' to '" + value + "', set to default value '" + defaultValue + "' instead.", re);
                }
                throw re;
            }
        }

        /**
         * A null field removes the key so an old saved value is not loaded again next time;
         * otherwise the suffixed text from getValue is stored.
         */
        public void save(Properties configProperties)
            throws IllegalArgumentException, IllegalAccessException
        {
            Object value = getValue();
            if(value == null) {
                configProperties.remove(annotation.name());
            } else {
                configProperties.setProperty(annotation.name(), getValue());
            }
        }

        /**
         * Handlers are kept per property; the tool's add and remove methods find this object by
         * property name.
         */
        public void addChangeHandler(PropertyChangeHandler handler)
        {
            this.changeHandlers.add(handler);
        }

        public void removeChangeHandler(PropertyChangeHandler handler)
        {
            this.changeHandlers.remove(handler);
        }

        /**
         * Adds one table row of name, readable value and description. For a unit property the
         * description gains a sentence naming the default unit, with a period added first when
         * missing.
         */
        public void appendUsage(UtlTableFormatter.Table table)
            throws IllegalArgumentException, IllegalAccessException
        {
            String description = annotation.description();
            switch(unit) {
                case Bytes:
                    // Example: a description ending in "execution time." already ends with a
                    // period, so it becomes "... execution time. If no unit suffix is specified
                    // the value is interpreted as SECONDS".
                    if(!description.endsWith(".")) {
                        description = description + ".";
                    }
                    description = description + " If no unit suffix is specified the value is interpreted as " + annotation.defaultByteUnit().name();
                    break;
                case Time:
                    if(!description.endsWith(".")) {
                        description = description + ".";
                    }
                    description = description + " If no unit suffix is specified the value is interpreted as " + annotation.defaultTimeUnit().name();
                    break;
            }

            // getReadableValue returns null when the field is null, and that null is passed as the
            // value cell.
            table.addRow(annotation.name(), getReadableValue(), description);
        }
    }

    /**
     * Annotation used to declare configuration properties on
     * <code>InteractiveTool</code> commands.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface ConfigProperty
    {
        /**
         * @return the name of the property
         */
        public String name();

        /**
         * @return The default value for the property, if any.
         */
        public String defaultValue() default NIL;

        /**
         * @return Valid options for this configuration field
         */
        public String[] validOptions() default {};

        /**
         * @return the description of the property
         */
        public String description() default "";

        /**
         * @return the unit, or None if the property has no unit.
         */
        public UtlUnit.Unit unit() default UtlUnit.Unit.None;

        /**
         * @return the time unit to which to target the value of this property
         */
        public TimeUnit targetTimeUnit() default TimeUnit.SECONDS;

        /**
         * @return the default time unit by which to parse the value of this
         *         property if it has no suffix
         */
        public TimeUnit defaultTimeUnit() default TimeUnit.SECONDS;

        /**
         * @return the bytes unit to which to target this property
         */
        public UtlUnit.ByteUnit targetByteUnit() default UtlUnit.ByteUnit.Bytes;

        /**
         * @return the default file size unit by which to parse the value of
         *         this property if it has no suffix
         */
        public UtlUnit.ByteUnit defaultByteUnit() default UtlUnit.ByteUnit.Bytes;

        /**
         * @return the parser used to parse this property.
         */
        public Class<? extends PropertyParser> parser() default PassThroughPropertyParser.class;
    }

    /**
     * Bye command.
     */
    @AnnotatedCommand.Command(keywords = { "bye", "exit", "quit" }, description = "Exit the tool.")
    public final class Bye
        extends AnnotatedCommand
    {
        public Bye()
        {
        }

        // Closes the session before exiting so hooks run and history and dirty config are written;
        // close also unregisters the shutdown hook. The farewell line goes to System.out, because
        // close has already detached the reader.
        @Override
        public final void execute()
        {
            InteractiveTool.this.info("Exiting...");
            InteractiveTool.this.close();
            InteractiveTool.this.info("Ta!");
            System.exit(0);
        }
    }

    /**
     * Annotated Command that generates documentation.
     */
    @AnnotatedCommand.Command(keywords = { "doc" }, hidden = true, description = "Generated documentation.")
    public final class Doc
        extends AnnotatedCommand
    {
        // Defaults to the current working directory.
        @Argument(position = 1, name = "outputDir", required = true, defaultValue=".", description = "The output directory to which to write the doc")
        File outputDir;

        // Hands this tool and its name to DocumentationGenerator for HTML output into outputDir;
        // any IOException reaches the caller of the command.
        @Override
        public final void execute()
            throws IOException
        {
            DocumentationGenerator docGen = new DocumentationGenerator(InteractiveTool.this);
            docGen.generate(InteractiveTool.this.name, DocumentationGenerator.Format.Html, outputDir);
        }
    }

    /**
     * Runs a file line by line on the current thread, through the same path used for typed lines.
     */
    @AnnotatedCommand.Command(keywords = { "script" }, description = "Runs a command script")
    public final class Script
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "script", required = false, description = "The script file to execute")
        private File commandFile;

        public Script()
        {
        }

        @Override
        public final void execute()
            throws IOException
        {
            // Each line goes through the public executeCommand, so environment substitution,
            // skipping of blank and "//" lines, and name=value assignment all apply. Because
            // interruptHandler is already set for this command, nested lines install no handler of
            // their own. An unchecked exception from a line stops the file, and the finally still
            // closes the reader.
            BufferedReader reader = new BufferedReader(new FileReader(commandFile));
            try {
                String line = null;
                while((line = reader.readLine()) != null) {
                    InteractiveTool.this.executeCommand(line);
                }
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Script command for displaying messages or turning echo on/off.
     */
    @AnnotatedCommand.Command(keywords = { "echo" }, description = "Displays a message or turns echo on or off")
    public final class Echo
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "value", required = false, description = "Displays a message or turns echo on or off. With no argument list the current echo setting")
        private String value;

        // Collects the arguments after the first one, so a message can contain several words.
        @RemainingArgs(name = "message", required = false, defaultValue="", description = "A message to display")
        private String message;

        public Echo()
        {
        }

        // With no argument this reports the echo flag. "on" or "off", in any case, sets it, which
        // gates the prompt, console output and command echo. Any other first word is printed,
        // followed by the remaining arguments when present.
        @Override
        public final void execute()
            throws IOException
        {
            if(value == null || value.trim().length() == 0) {
                InteractiveTool.this.info("echo is " + (InteractiveTool.this.echo ? "on" : "off"));
            } else {
                value = value.trim();
                if(value.equalsIgnoreCase("on")) {
                    InteractiveTool.this.echo = true;
                } else if(value.equalsIgnoreCase("off")) {
                    InteractiveTool.this.echo = false;
                } else {
                    InteractiveTool.this.info(value + (message != null ? " " + message : ""));
                }
            }
        }
    }

    /**
     * Wraps System.out as the ConsoleReader's output for a session. FilterOutputStream sends array
     * writes through write(int), so every byte passes the echo check; the flag is read at each
     * write, so an echo command takes effect on the very next byte.
     */
    private final class EchoControlOutputStream
        extends FilterOutputStream
    {
        public EchoControlOutputStream(OutputStream out)
        {
            super(out);
        }

        /**
         * Only writes through to the underlying stream when echo is enabled.
         */
        @Override
        public void write(int b)
            throws IOException
        {
            if(echo) {
                out.write(b);
            }
        }
    }

    @AnnotatedCommand.Command(keywords = { "ansi" }, description = "Enables or disables ansi output")
    public final class AnsiEnable
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "value", required = false, validOptions = { "on", "off" }, description = "Turns ansi on or off. With no argument display the current ansi setting")
        private String value;

        public AnsiEnable()
        {
        }

        // Reports on only when the terminal supports ANSI and jansi both detects and enables it.
        // Turning ANSI on needs detection and terminal support; any other outcome, including "on"
        // on a terminal without support, disables it.
        @Override
        public final void execute()
            throws IOException
        {
            if(value == null || value.trim().length() == 0) {
                InteractiveTool.this.info("ansi is " + (InteractiveTool.this.reader.getTerminal().isAnsiSupported() && Ansi.isDetected() && Ansi.isEnabled() ? "on" : "off"));
            } else {
                value = value.trim();
                if(value.equalsIgnoreCase("on") && Ansi.isDetected() && InteractiveTool.this.reader.getTerminal().isAnsiSupported()) {
                    Ansi.setEnabled(true);
                } else {
                    Ansi.setEnabled(false);
                }
            }
        }
    }

    /**
     * Help command for listing commands
     */
    @AnnotatedCommand.Command(keywords = { "help" }, description = "Displays help message")
    public final class Help
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "command", required = false, description = "When specifies displays help for that command only")
        private String commandFilter;

        public Help()
        {
        }

        // Walks the keyword map in registration order. A command registered under several keywords
        // is shown once, thanks to the seen set. With a filter, a command is shown if any of its
        // keywords equals the filter ignoring case, so "help exit" shows the bye command.
        // Non-annotated commands get a blank line after their help.
        @Override
        public void execute()
            throws Exception
        {
            Iterator<com.prilavia.tools.interactive.commands.Command> iterator = InteractiveTool.this.commands.values().iterator();
            HashSet<com.prilavia.tools.interactive.commands.Command> commands = new HashSet<com.prilavia.tools.interactive.commands.Command>();
            while(iterator.hasNext()) {
                final com.prilavia.tools.interactive.commands.Command command = iterator.next();
                if(!commands.contains(command)) {
                    boolean show = commandFilter == null;
                    if(commandFilter != null) {
                        for(String commandName : command.keywords()) {
                            if(commandName.equalsIgnoreCase(commandFilter)) {
                                show = true;
                            }
                        }
                    }

                    if(show) {
                        command.help();
                        if(!(command instanceof AnnotatedCommand)) {
                            InteractiveTool.this.info("");
                        }
                    }
                }

                // Added even when the command was not shown, so its other keywords later in the
                // map are skipped too.
                commands.add(command);
            }
        }
    }

    /**
     * Command for output command history.
     */
    @AnnotatedCommand.Command(keywords = "history", description = "Displays command history")
    public final class History
        extends AnnotatedCommand
    {
        @Option(shortForm = 'c', longForm = "clear", defaultValue = "false", description = "Clears command history")
        boolean clear = false;

        @Argument(position = 1, name = "n", required = false, defaultValue="1000", description = "lists only the last 'n' lines")
        int numEntries = 1000;

        /**
         * Index right-aligned in five columns, then the command text.
         */
        private final static String historyFormat = " %5d %s";

        public History()
        {
        }

        /**
         * The -c option purges the file history and prints nothing. Otherwise, when the history
         * has more than n entries, only the last n are printed with their absolute index: with
         * 1200 entries and n of 1000, indexes 200 to 1199. An n of -1, or a shorter history,
         * prints every entry from index 0.
         */
        @Override
        public void execute()
            throws Exception
        {
            if(clear) {
                if(InteractiveTool.this.history != null) {
                    InteractiveTool.this.history.purge();
                }
            } else if(InteractiveTool.this.history != null && !InteractiveTool.this.history.isEmpty()) {
                if(numEntries != -1 && InteractiveTool.this.history.size() > numEntries) {
                    for(int i = InteractiveTool.this.history.size() - numEntries; i < InteractiveTool.this.history.size(); i++) {
                        InteractiveTool.this.info(String.format(historyFormat, i, InteractiveTool.this.history.get(i).toString()));
                    }
                } else {
                    ListIterator<jline.console.history.History.Entry> iterator = InteractiveTool.this.history.entries();

                    int i = 0;
                    while(iterator.hasNext()) {
                        jline.console.history.History.Entry entry = iterator.next();
                        InteractiveTool.this.info(String.format(historyFormat, i++, entry.value().toString()));
                    }
                }
            } else {
                InteractiveTool.this.info("No command history available");
            }
        }
    }

    @AnnotatedCommand.Command(keywords = "stacktraces", description = "Sets whether or not command exception stacktraces should be shown")
    private class Verbose
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "enabled", validOptions = { "true", "false", "on", "off" }, description = "Indicates whether or not command exceptions should be displayed")
        String enabled;

        public Verbose()
        {
        }

        /**
         * Sets the same showExceptions field as the stacktraces config property, but without going
         * through its handler, so change handlers are not called and config is not marked dirty.
         * Only the exact lowercase "on" and "true" enable it.
         */
        @Override
        public void execute()
            throws Exception
        {
            if(enabled.equals("on") || enabled.equals("true")) {
                InteractiveTool.this.showExceptions = true;
            } else {
                InteractiveTool.this.showExceptions = false;
            }
        }
    }

    @AnnotatedCommand.Command(keywords = "sleep", description = "Sleeps for the specified amount of time", hidden = true)
    private class Sleep
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "seconds", defaultValue = "0", description = "The amount of time to sleep in seconds")
        float seconds;

        /**
         * The float seconds become milliseconds by truncation: 1.5 becomes 1500 ms, and parts
         * below a millisecond are dropped.
         */
        @Override
        public void execute()
            throws Exception
        {
            long millis = (long)(seconds * 1000);
            console().info("Sleeping for " + seconds + " seconds...");
            Thread.sleep(millis);
        }
    }

    @AnnotatedCommand.Command(keywords = "set", description = "Sets a configuration or environment property")
    private class Set
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "propName", required = false, description = "The name of property to set, if no name is set config properties are listed")
        String propName;

        @Argument(position = 2, name = "propValue", required = false, description = "The value of the property to set. If omitted clears the property")
        String propValue;

        /**
         * Without a name, lists only the tool's config properties as a table sized to the console
         * width, which is -1 with no active reader.
         */
        @Override
        public void execute()
            throws Exception
        {
            if(propName == null) {
                // list properties as a table
                UtlTableFormatter.Table table = UtlTableFormatter.createTable("Property", "Value", "Description");
                for(ConfigPropertyHandler handler : InteractiveTool.this.configPropertyHandlers.values()) {
                    handler.appendUsage(table);
                }
                StringBuffer buf = new StringBuffer();
                table.write(buf, UtlTableFormatter.Format.TABULAR, true, InteractiveTool.this.getConsoleWidth());
                InteractiveTool.this.info(buf.toString());
                return;
            } else {
                // An unknown name is treated as a JVM system property: no value removes it, a
                // value sets it, and Config.resetEnvironment is called afterwards.
                ConfigPropertyHandler handler = InteractiveTool.this.configPropertyHandlers.get(propName);
                if(handler == null) {
                    if(propValue == null) {
                        System.getProperties().remove(propName);
                    } else {
                        System.getProperties().setProperty(propName, propValue);
                    }
                    Config.resetEnvironment();
                    return;
                }

                // Through the handler, an omitted value falls back to the default; a value that
                // fails parsing or the option check throws here, before configProperties is
                // touched.
                handler.setValue(propValue);
                Object value = handler.getValue();
                if(value == null) {
                    InteractiveTool.this.configProperties.remove(handler.annotation.name());
                } else {
                    // Records the typed text, or the default when it was omitted. At close every
                    // handler saves again and this entry is replaced by getValue's suffixed form.
                    InteractiveTool.this.configProperties.setProperty(handler.annotation.name(), propValue == null ? handler.defaultValue : propValue);
                }

                // Only interactive runs mark config dirty, so set commands in scripts or streams
                // are never written to the config file.
                if(InteractiveTool.this.interactive) {
                    InteractiveTool.this.configDirty = true;
                }
            }
        }
    }

    @AnnotatedCommand.Command(keywords = "reset", description = "Reset a configuration or environment property to its default value")
    private class Reset
        extends AnnotatedCommand
    {
        @Argument(position = 1, name = "propName", required = true, description = "The name of property to reset. '*' resets all properties to their default value.")
        String propName;

        /**
         * setValue(null) makes the parser, or the plain fallback, use the annotation default. "*"
         * resets every property. configProperties is not edited here; close rewrites it from the
         * field values when config is dirty.
         */
        @Override
        public void execute()
            throws Exception
        {
            if(propName.equals("*")) {
                for(ConfigPropertyHandler handler : InteractiveTool.this.configPropertyHandlers.values()) {
                    handler.setValue(null);
                }
            } else {
                ConfigPropertyHandler handler = InteractiveTool.this.configPropertyHandlers.get(propName);
                if(handler == null) {
                    error("Config property '" + propName + "' doesn't exist");
                } else {
                    handler.setValue(null);
                }

                if(InteractiveTool.this.interactive) {
                    InteractiveTool.this.configDirty = true;
                }
            }
        }
    }

    @AnnotatedCommand.Command(keywords = "get", description = "Gets a configuration or environment property")
    private class Get
        extends AnnotatedCommand
    {
        @Option(shortForm = 'a', longForm = "all", defaultValue = "false", description = "flag indicating that all properties should be listed")
        boolean all;

        @Argument(position = 1, name = "propName", required = false, description = "The name of property to get, or with -a, a filter on properties to list")
        String propName;

        /**
         * With -a or no name, lists config properties and then the runtime property names known to
         * Config, sorted, both filtered by a substring match on propName. With a name, shows that
         * config property's row, or else the runtime value looked up with a null default.
         */
        @Override
        public void execute()
            throws Exception
        {
            if(all || propName == null) {
                // list properties as a table
                UtlTableFormatter.Table table = UtlTableFormatter.createTable("Property", "Value", "Description");
                for(ConfigPropertyHandler handler : InteractiveTool.this.configPropertyHandlers.values()) {
                    if(propName != null && handler.annotation.name().indexOf(propName) < 0) {
                        continue;
                    }

                    handler.appendUsage(table);
                }

                TreeSet<Object> keys = new TreeSet<Object>(Config.getPropertyNames());
                for(Object prop : keys) {
                    if(propName != null && prop.toString().indexOf(propName) < 0) {
                        continue;
                    }
                    table.addRow(prop, Config.getValue(prop.toString()), "Runtime Property");
                }

                StringBuffer buf = new StringBuffer();
                table.write(buf, UtlTableFormatter.Format.TABULAR, true, InteractiveTool.this.getConsoleWidth());
                InteractiveTool.this.info(buf.toString());
                return;
            } else {
                ConfigPropertyHandler handler = InteractiveTool.this.configPropertyHandlers.get(propName);
                if(handler == null) {
                    String value = Config.getValue(propName, null);
                    UtlTableFormatter.Table table = UtlTableFormatter.createTable("Property", "Value", "Description");
                    table.addRow(propName, value, "Runtime Property");

                    StringBuffer buf = new StringBuffer();
                    table.write(buf, UtlTableFormatter.Format.TABULAR, true, InteractiveTool.this.getConsoleWidth());
                    InteractiveTool.this.info(buf.toString());
                } else {
                    UtlTableFormatter.Table table = UtlTableFormatter.createTable("Property", "Value", "Description");
                    handler.appendUsage(table);

                    StringBuffer buf = new StringBuffer();
                    table.write(buf, UtlTableFormatter.Format.TABULAR, true, InteractiveTool.this.getConsoleWidth());
                    InteractiveTool.this.info(buf.toString());
                }

            }
        }
    }

    /**
     * Takes over SIGINT for the whole process as soon as it is built, because the constructor
     * installs it; close puts back the handler it displaced. executeCommand builds one per
     * top-level command and closes it in a finally.
     */
    private final class InterruptHandler
        implements SignalHandler
    {
        private final Signal signal = new Signal("INT");
        private final SignalHandler oldHandler;
        private final com.prilavia.tools.interactive.commands.Command command;

        InterruptHandler(com.prilavia.tools.interactive.commands.Command command)
        {
            this.command = command;

            // Signal.handle returns the handler it replaced, which is kept both for restoring in
            // close and for delegating in non-interactive mode.
            oldHandler = Signal.handle(signal, this);
        }

        final synchronized void close()
        {
            Signal.handle(signal, oldHandler);
            // Clears the interrupted status of the calling thread, the reader thread after its
            // command, so an interrupt raised from the prompt does not carry into the next
            // readLine.
            Thread.interrupted();
        }

        /**
         * Runs on the JVM's signal thread while the reader thread is busy in the command;
         * synchronized so that signals arriving together prompt one at a time.
         */
        @Override
        public final synchronized void handle(Signal sig)
        {
            try {
                if(interactive) {
                    handleInterrupt();
                } else {
                    oldHandler.handle(sig);
                }
            } catch(UserInterruptException e) {
            }
        }

        private final void handleInterrupt()
        {
            try {
                if(command.interruptable()) {
                    // Asks through the same reader. An empty answer or one starting with y
                    // interrupts the command; one starting with e marks close requested,
                    // interrupts and exits with status -1, which runs the shutdown hook and thus
                    // close; anything else lets the command go on.
                    String response = reader.readLine(Ansi.ansi().fg(promptColor).a("Interrupt " + command.keywords()[0] + "? [(y)es|(n)o|(e)xit)][y]?>").reset() + " ");
                    if(response.trim().length() == 0 || response.toLowerCase().startsWith("y")) {
                        // interrupt the command
                        command.interrupt(readerThread);
                    } else if(response.trim().toLowerCase().startsWith("e")) {
                        closeRequested = true;
                        // interrupt the command and exit
                        command.interrupt(readerThread);
                        System.exit(-1);
                    }
                } else {
                    // Here the default is no: only an answer starting with y marks close requested
                    // and exits with status -1.
                    String response = reader.readLine(Ansi.ansi().fg(promptColor).a("Can't interrupt " + command.keywords()[0] + ". Exit tool? [(y)es|(n)o][n]?>").reset() + " ");
                    if(response.trim().toLowerCase().startsWith("y")) {
                        closeRequested = true;
                        System.exit(-1);
                    }
                }
            } catch(UserInterruptException e) {
            } catch(IOException ioe) {
                // can't prompt on the reader, so interrupt the reader thread
                readerThread.interrupt();
            }
        }
    }

    // Configuration state and registered commands
    SortedMap<String, ConfigPropertyHandler> configPropertyHandlers = new TreeMap<String, ConfigPropertyHandler>();
    /**
     * Set once in the constructor from the tool name at that time; setToolName called later
     * changes the history path but not this file.
     */
    private File configFile;
    /**
     * Holds saved values loaded at construction; handlers read their value from it when registered
     * and write back into it at close.
     */
    private Properties configProperties = new Properties();
    /**
     * Set only by the set and reset commands in interactive runs; close writes the config file
     * only when it is true.
     */
    private boolean configDirty = false;
    /**
     * On by default, so "${...}" style references in every line are resolved from the environment
     * before parsing.
     */
    private boolean environmentSubstitutionEnabled = true;
    /**
     * Maps each keyword to its command in registration order, used by help, completion and
     * listing. A later registration under the same keyword replaces the earlier command.
     */
    final LinkedHashMap<String, com.prilavia.tools.interactive.commands.Command> commands;
    /**
     * Run in insertion order by close and then cleared, so each hook fires once per session and
     * must be added again for another run.
     */
    private final LinkedHashSet<Runnable> closeHooks = new LinkedHashSet<Runnable>();
    /**
     * Run at the start of every session, after console setup and before the first prompt; never
     * cleared, so they run again on each session.
     */
    private final LinkedHashSet<Runnable> preCommandLoopTasks = new LinkedHashSet<Runnable>();

    // Configuration property fields
    @ConfigProperty(name = "stacktraces", defaultValue = "off", parser = BooleanPropertyParser.class, validOptions = { "on", "off", "true", "false" }, description = "Whether or not command exception stacktraces should be dumped")
    private boolean showExceptions = false;

    /**
     * Held in whole seconds: the default "5 seconds" parses to 5.0 seconds and is stored as 5. A
     * value of zero or less turns the timing note off.
     */
    @ConfigProperty(name = "longCommandDisplayThreshold", defaultValue = "5 seconds", unit = UtlUnit.Unit.Time, defaultTimeUnit = TimeUnit.SECONDS, targetTimeUnit = TimeUnit.SECONDS, description = "Commands that take longer than the given time will result in the tool outputting their execution time.")
    private int longCommandDisplayThreshold = 5;

    /**
     * Scoped to a session: run saves it, sets it from its argument and restores it at the end. It
     * gates the prompt, the output stream, command echo, and whether errors go to System.err.
     */
    private boolean echo;

    /**
     * Constructor.
     * 
     * @param name
     *            - the tool name.
     * @param promptString
     *            - the prompt string to use
     * @param productInfo
     *            - the product info, or null to load the default
     */
    public InteractiveTool(String name, String promptString, ProductInfo productInfo)
        throws Exception
    {
        // A null name becomes "Interactive Tool", which also fixes the folder used for config.
        this.name = name == null ? "Interactive Tool" : name;
        this.prompt = promptString;

        this.commands = new LinkedHashMap<String, com.prilavia.tools.interactive.commands.Command>();

        // A null ProductInfo is replaced by one loaded from a manifest through
        // ManifestProductInfo.
        this.productInfo = productInfo == null ? ManifestProductInfo.loadProductInfo("nvx-rumi-core") : productInfo;

        // Resolves to <user.home>/.nvx/tools/<name>/config.props, where the name is lowercased
        // with underscores for spaces; the default name gives
        // .nvx/tools/interactive_tool/config.props.
        configFile = new File(System.getProperty("user.home") + File.separator + ".nvx" + File.separator + "tools" + File.separator + this.name.replace(' ', '_').toLowerCase() + File.separator + "config.props");
        // The file is loaded before commands and properties are registered, so each handler can
        // pick up its saved value at registration; a missing file leaves every property at its
        // default.
        if(configFile.exists()) {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configFile));
            try {
                configProperties.load(bis);
            } finally {
                bis.close();
            }
        }

        // Create built in command handlers for annotated commands in this class.
        registerAnnotatedCommands(this);
    }

    /**
     * Constructor using the default name and prompt.
     */
    public InteractiveTool()
        throws Exception
    {
        // Uses the default name, no prompt text and the default product info.
        this(null, null, null);
    }

    /**
     * Static helpers that delegate to UtlTailoring; unlike executeCommand they ignore the
     * environmentSubstitutionEnabled flag.
     */
    public final static String subst(String str, UtlStr.ISubstResolver resolver)
        throws Exception
    {
        return UtlTailoring.substitute(str, resolver);
    }

    public final static String substEnv(String str)
        throws Exception
    {
        return UtlTailoring.substituteFromEnv(str);
    }

    /**
     * Internal entry point implementation. Loops running command(s) until
     * finished and closes the tool on exit.
     */
    private final void run(ConsoleReader reader, boolean interactive, boolean echo)
        throws Exception
    {
        // Only one run at a time
        if(this.reader != null) {
            // A non-null reader means a session is in progress; close sets it back to null, which
            // allows a later run.
            throw new IllegalStateException("Tool is already running");
        }

        // Saved so the finally can restore the ANSI and echo settings a session or its commands
        // may change.
        final boolean originalAnsi = Ansi.isEnabled();
        boolean originalEcho = this.echo;

        final String oldThreadName = Thread.currentThread().getName();
        // Renames the calling thread for the session so it can be told apart in thread dumps; the
        // outer finally restores the old name.
        Thread.currentThread().setName(name + " Main");
        try {
            this.interactive = interactive;
            this.reader = reader;
            this.echo = echo;
            // Reset so that a tool closed once can run a new session.
            closeRequested = false;
            readerThread = Thread.currentThread();

            // Commands writing to out() or err() go through the reader, so their output mixes
            // cleanly with the prompt. Each byte is cast to a char and printed, flush also flushes
            // the reader, and the true flag flushes on every println.
            this.out = new PrintStream(new OutputStream() {
                @Override
                public void write(int b)
                    throws IOException
                {
                    reader.print((new Character((char)b)).toString());
                }

                @Override
                public void flush()
                    throws IOException
                {
                    super.flush();
                    reader.flush();
                }
            }, true);
            this.err = new PrintStream(new OutputStream() {
                @Override
                public void write(int b)
                    throws IOException
                {
                    reader.print((new Character((char)b)).toString());
                }

                @Override
                public void flush()
                    throws IOException
                {
                    super.flush();
                    reader.flush();
                }
            }, true);

            if(interactive) {
                // Makes sure close still runs when the JVM exits during an interactive session,
                // for example on System.exit from the interrupt prompt, so history and dirty
                // config are saved.
                shutdownHook = new Thread() {
                    @Override
                    public final void run()
                    {
                        close();
                    }
                };
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }

            // Init the console
            try {
                // Turns off jline event expansion, so characters such as "!" in a command line
                // reach the command unchanged.
                reader.setExpandEvents(false);
                if(interactive) {
                    reader.print(Ansi.ansi().fgBright(promptColor).a(productInfo.getBanner()).reset().toString());
                    final String productName = "Rumi\u2122";
                    // Pads the version to the right edge of the banner: with a banner width of 60
                    // and a name of 5 characters the format is "%s%55s", giving one 60-column line
                    // when the version fits.
                    String line1 = String.format("%s%" + (productInfo.getBannerWidth() - productName.length()) + "s", productName, productInfo.getComponentVersionString());
                    reader.println(Ansi.ansi().fgBright(promptColor).a(line1).reset().toString());
                    String line2 = String.format("%" + productInfo.getBannerWidth() + "s", "Copyright(c) " + Calendar.getInstance().get(Calendar.YEAR) + " " + productInfo.getVendorName());
                    reader.println(Ansi.ansi().fgBright(promptColor).a(line2).reset().toString());
                    final String toolName = name;
                    String line3 = String.format("%s%" + (productInfo.getBannerWidth() - toolName.length()) + "s", toolName, "All Rights Reserved");
                    reader.println(Ansi.ansi().fgBright(promptColor).a(line3).reset().toString());
                    reader.println(Ansi.ansi().fgBright(promptColor).a(productInfo.getBanner()).reset().toString());

                    reader.flush();
                    reader.setHistoryEnabled(true);
                    // Same folder as the config file, but rebuilt from the current name, so a name
                    // set by setToolName before run applies here.
                    File file = new File(System.getProperty("user.home") + File.separator + ".nvx" + File.separator + "tools" + File.separator + name.replace(' ', '_').toLowerCase() + File.separator + ".history");
                    history = new FileHistory(file);
                    reader.setHistory(history);
                    // Only a supported terminal gets pagination, Esc bound to interrupt, and
                    // user-interrupt handling that makes readLine throw UserInterruptException
                    // rather than return.
                    if(reader.getTerminal().isSupported()) {
                        reader.setPaginationEnabled(true);
                        reader.getKeys().bind("\033", Operation.INTERRUPT);
                        reader.setHandleUserInterrupt(true);
                    }
                    // Offers only the keywords of commands not marked hidden, lowercased; a
                    // command with no annotation is always offered.
                    HashSet<String> completionCommands = new HashSet<String>();
                    for(Map.Entry<String, com.prilavia.tools.interactive.commands.Command> entry : commands.entrySet()) {
                        AnnotatedCommand.Command ac = entry.getValue().getClass().getAnnotation(AnnotatedCommand.Command.class);
                        if(ac == null || !ac.hidden()) {
                            completionCommands.add(entry.getKey().toLowerCase());
                        }
                    }
                    reader.addCompleter(new StringsCompleter(completionCommands));
                    // Completes arguments: the text before the first space names the command, and
                    // if that command implements Completer it is asked; returning -1 offers no
                    // candidates.
                    reader.addCompleter(new Completer() {
                        @Override
                        public int complete(String buffer, int cursor, List<CharSequence> candidates)
                        {
                            // delegate argument completion to commands that support it
                            int commandDelim = buffer.trim().indexOf(' ');
                            if(commandDelim > 0) {
                                String commandName = buffer.substring(0, commandDelim);
                                com.prilavia.tools.interactive.commands.Command command = commands.get(commandName);
                                if(command != null && command instanceof Completer) {
                                    return ((Completer)command).complete(buffer, cursor, candidates);
                                }
                            }

                            return -1;
                        }
                    });
                } else {
                    reader.setHistoryEnabled(false);
                    Ansi.setEnabled(false);
                }

                // Tasks run after the console is set up, so they may print through it or change
                // the name or prompt before the first command.
                for(Runnable task : preCommandLoopTasks) {
                    task.run();
                }

                if(interactive) {
                    reader.println("Type 'help' for the list of commands");
                }

                // Loop until we're asked to close.
                while(!closeRequested) {
                    // With echo off no prompt is set, so the reader keeps whatever prompt it
                    // already has.
                    if(this.echo)// only output prompt when echo is on
                    {
                        reader.setPrompt(Ansi.ansi().fg(promptColor).a((prompt != null ? prompt + ">" : ">")).reset() + " ");
                    }

                    String line = null;
                    try {
                        // readLine returns null at the end of input, which ends the loop below.
                        line = reader.readLine();
                    } catch(UserInterruptException ue) {
                        // An interrupt at the top level asks whether to exit: an empty answer or y
                        // breaks the loop, anything else or a second interrupt goes back to the
                        // prompt. Without an interactive terminal the loop simply ends.
                        if(interactive) {
                            // Interrupt at top level will exit
                            try {
                                String response = reader.readLine(Ansi.ansi().fg(promptColor).a("Exit? [[y]/n)>").reset() + " ");
                                if(response.trim().length() == 0 || response.toLowerCase().startsWith("y")) {
                                    break;
                                }
                                continue;
                            } catch(UserInterruptException ue2) {
                                continue;
                            }
                        } else {
                            break;
                        }
                    }

                    if(line == null) {
                        break;
                    }

                    // only bother with jansi processing in interactive mode
                    if(interactive) {
                        // Strips ANSI escape sequences from the typed line before it is parsed.
                        line = (new AnsiString(line)).getPlain().toString();
                    }

                    // In interactive mode a failing command does not end the session; in other
                    // modes the exception propagates and the finally below closes the tool.
                    try {
                        executeCommand(line);
                    } catch(Exception e) {
                        if(!interactive) {
                            throw e;
                        }
                    }
                }
            } finally {
                // Restores ANSI and echo before close, so close writes in the caller's settings
                // and the next session starts clean.
                Ansi.setEnabled(originalAnsi);
                this.echo = originalEcho;
                close();
            }
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }

    /**
     * Closes the tool.
     */
    private final void close()
    {
        // Does nothing when no session is active, so the repeated calls from the shutdown hook,
        // the bye command and run's finally do no further work.
        if(reader == null) {
            return;
        }

        closeRequested = true;

        // A failing hook is reported and the remaining hooks still run.
        for(Runnable closer : closeHooks) {
            try {
                closer.run();
            } catch(Throwable thrown) {
                error("Shutdown error: " + thrown.getMessage(), thrown);
            }
        }
        closeHooks.clear();

        // History is written only when a session created it; it is set to null so a second close
        // does not flush it again.
        if(history != null) {
            try {
                history.flush();
                history = null;
            } catch(IOException e) {
                error("Error flushing command history", e);
            }
        }

        // Saving happens only after set or reset in an interactive session. Missing parent folders
        // and the file are created first.
        if(configDirty && configProperties != null) {
            if(!configFile.exists()) {
                configFile.getParentFile().mkdirs();
                try {
                    configFile.createNewFile();
                } catch(IOException ioe) {
                    error("Error saving config properties file " + configFile, ioe);
                }
            }

            // Each handler writes its current field value into configProperties, so saved values
            // mirror the fields rather than the text typed to set. The whole file is then
            // overwritten.
            for(ConfigPropertyHandler handler : configPropertyHandlers.values()) {
                try {
                    handler.save(configProperties);
                } catch(Exception e) {
                    error("Error saving config property " + handler.annotation.name(), e);
                }
            }

            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(configFile, false));
                configProperties.store(bos, null);
                bos.flush();
            } catch(IOException ioe) {
                error("Error saving config properties file " + configFile, ioe);
            } finally {
                if(bos != null) {
                    try {
                        bos.close();
                    } catch(IOException e) {
                    }
                }
            }
        }
        try {
            // Resets terminal colours and attributes so the shell after the tool does not inherit
            // them.
            if(interactive) {
                reader.print(Ansi.ansi().reset().toString());
            }
        } catch(IOException e) {
        }
        // Releases the reader and restores the process streams; a null reader marks the tool as
        // idle for run and for info.
        reader.shutdown();
        reader = null;
        out = System.out;
        err = System.err;
        readerThread = null;

        // Outside the hook thread, the hook is unregistered; starting it then runs close on its
        // own thread, which returns at once because reader is already null.
        if(shutdownHook != null && Thread.currentThread() != shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook.start();
            shutdownHook = null;
        }
    }

    /**
     * Runs a line without echoing it back as a command.
     */
    public synchronized void executeCommand(final String line)
    {
        executeCommand(line, false);
    }

    public void setEnvironmentSubstitutionEnabled(boolean enabled)
    {
        this.environmentSubstitutionEnabled = enabled;
    }

    public boolean isEnvironmentSubstitutionEnabled()
    {
        return environmentSubstitutionEnabled;
    }

    /**
     * Synchronized, so commands from other threads wait behind the current one, while the same
     * thread can re-enter as the script command does. Environment references are substituted
     * first, then the line is trimmed; blank lines and lines starting with "//" are skipped.
     */
    public synchronized void executeCommand(String line, boolean echoCommand)
    {
        if(line == null) {
            return;
        }

        if(environmentSubstitutionEnabled) {
            try {
                line = UtlTailoring.substituteFromEnv(line);
            } catch(Exception e) {
                // A substitution failure surfaces as an unchecked exception carrying the original
                // message and cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        line = line.trim();
        if(line.length() > 0 && !line.startsWith("//")) {
            // The command is written back as ">line" only when the caller asked for it and echo is
            // on, to the reader or, with no session, to System.out.
            if(echoCommand && echo) {
                if(reader == null) {
                    System.out.println(">" + line);
                } else {
                    try {
                        reader.println(">" + line);
                    } catch(IOException e) {
                        throw new IllegalStateException("Could not write to console", e);
                    }
                }
            }

            // Splits into tokens; the first is the command keyword and the rest become its
            // arguments, an empty array when there are none.
            String[] commandTokens = UtlText.parseAsArgs(line, false, false);

            String command = commandTokens[0];
            String[] args = null;
            if(commandTokens.length > 1) {
                args = new String[commandTokens.length - 1];
                System.arraycopy(commandTokens, 1, args, 0, args.length);
            } else {
                args = new String[0];
            }

            // Times the command in whole seconds: 7400 ms gives 7, which meets a threshold of 5
            // and prints "completed in 7 seconds", while 4999 ms gives 4 and prints nothing. The
            // note appears only in interactive sessions.
            long start = System.currentTimeMillis();

            if(!executeCommand(command, line, args)) {
                error("Unknown command [" + command + "]. Use 'help' to get a list of commands.");
            }

            long executionTime = System.currentTimeMillis() - start;
            if(interactive && longCommandDisplayThreshold > 0 && (executionTime / 1000) >= longCommandDisplayThreshold) {
                info(command + " completed in " + (executionTime / 1000) + " seconds");
            }
        }
    }

    /**
     * Returns true when a command ran or an assignment was passed to set, and false when the line
     * matched neither, which the caller reports as unknown.
     */
    private final boolean executeCommand(String cmd, String originalCommandLine, String[] args)
    {
        com.prilavia.tools.interactive.commands.Command command = commands.get(cmd);
        if(command != null) {
            if(command instanceof AnnotatedCommand) {
                AnnotatedCommand ac = (AnnotatedCommand)command;
                // Commands that keep argument quotes get their arguments re-parsed from the whole
                // original line with the quote flags on.
                if(ac.preserveArgumentQuotes()) {
                    String[] commandTokens = UtlText.parseAsArgs(originalCommandLine, true, true);
                    if(commandTokens.length > 1) {
                        args = new String[commandTokens.length - 1];
                        System.arraycopy(commandTokens, 1, args, 0, args.length);
                    } else {
                        args = new String[0];
                    }
                }
            }

            // A SIGINT handler is installed only for a top-level command on the reader thread in
            // interactive mode. It is closed in a finally, so the previous handler comes back even
            // when the command throws.
            if(Thread.currentThread() == readerThread && interactive && interruptHandler == null) {
                interruptHandler = new InterruptHandler(command);
                try {
                    command.run(args);
                } finally {
                    interruptHandler.close();
                    interruptHandler = null;
                }
            } else {
                command.run(args);
            }

            return true;
        } else {
            // not a regular command - treat name=value as a set command
            String setCommand = cmd;
            for(final String arg : args) {
                setCommand += " " + arg;
            }

            // The '=' must appear at index 2 or later of the rebuilt text. "foo = bar" arrives as
            // tokens foo, =, bar, is rebuilt as "foo = bar" and becomes "set foo bar"; "x=1" has
            // its '=' at index 1 and is reported as unknown.
            int index = setCommand.indexOf("=");
            if(setCommand.indexOf("=") > 1) {
                String propName = setCommand.substring(0, index).trim();
                String propValue = null;
                if(setCommand.length() > index + 1) {
                    propValue = setCommand.substring(index + 1).trim();
                    if(propValue.length() == 0) {
                        propValue = null;
                        // An empty right-hand side becomes "set foo" with no value, which returns
                        // the property to its default or removes a system property.
                        return executeCommand("set", originalCommandLine, new String[] { propName });
                    } else {
                        return executeCommand("set", originalCommandLine, new String[] { propName, propValue });
                    }
                } else {
                    return executeCommand("set", originalCommandLine, new String[] { propName });
                }

            } else {
                return false;
            }

        }
    }

    /**
     * Registers a command under each of its keywords.
     */
    public final void registerCommand(com.prilavia.tools.interactive.commands.Command command)
    {
        // Every keyword maps to the same command instance, so help and completion see it under
        // each keyword; the console is attached before the command can run.
        String[] keywords = command.keywords();
        for(int i = 0; i < keywords.length; i++) {
            command.setConsole(this);
            commands.put(keywords[i], command);
        }
    }

    /**
     * Registers annotated commands and config properties of the given
     * container. Commands are taken from the container's nested classes
     * annotated with {@link AnnotatedCommand.Command}, and config properties
     * from its {@link ConfigProperty} fields.
     */
    public final void registerAnnotatedCommands(Object container)
    {
        // Scans the container's nested classes for the command annotation and skips those marked
        // disabled.
        for(Class<?> candidate : container.getClass().getDeclaredClasses()) {
            if(candidate.isAnnotationPresent(com.prilavia.tools.interactive.commands.AnnotatedCommand.Command.class)) {
                if(!candidate.getAnnotation(com.prilavia.tools.interactive.commands.AnnotatedCommand.Command.class).disabled()) {
                    try {
                        // Needs a constructor taking the container's class, which inner,
                        // non-static classes have implicitly. A class without one, or whose
                        // construction fails, has its stack trace printed to stderr and is
                        // skipped.
                        Constructor<?> ctor = candidate.getDeclaredConstructor(container.getClass());
                        ctor.setAccessible(true);
                        registerCommand((AnnotatedCommand)ctor.newInstance(container));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // register any public configuration properties
        for(final Field field : container.getClass().getFields()) {
            // handle field annotations
            if(field.isAnnotationPresent(ConfigProperty.class)) {
                // First pass covers public fields, inherited ones included. Each annotated field
                // gets a handler that loads its saved value at once; a handler that cannot be
                // built is reported and skipped.
                field.setAccessible(true);
                ConfigProperty property = field.getAnnotation(ConfigProperty.class);
                ConfigPropertyHandler handler;
                try {
                    handler = new ConfigPropertyHandler(container, field, property);
                } catch(Exception e) {
                    error("Error creating config property handler for " + field, e);
                    continue;
                }
                // Keyed by property name, so a later field with the same name replaces the earlier
                // handler.
                this.configPropertyHandlers.put(property.name(), handler);
                if(configProperties != null) {
                    try {
                        handler.load(configProperties);
                    } catch(Exception e) {
                        error("Error loading configuration property value for " + handler.annotation.name() + ": " + e.getMessage(), e);
                    }
                }
            }
        }

        // register any declared configuration properties
        for(final Field field : container.getClass().getDeclaredFields()) {
            // handle field annotations
            if(field.isAnnotationPresent(ConfigProperty.class)) {
                // Second pass covers every field declared in the container's own class, private
                // ones such as showExceptions included. A public field declared there is handled
                // again and replaces the handler from the first pass, loading its value a second
                // time.
                field.setAccessible(true);
                ConfigProperty property = field.getAnnotation(ConfigProperty.class);
                ConfigPropertyHandler handler;
                try {
                    handler = new ConfigPropertyHandler(container, field, property);
                } catch(Exception e) {
                    error("Error creating config property handler for " + field, e);
                    continue;
                }
                this.configPropertyHandlers.put(property.name(), handler);
                if(configProperties != null) {
                    try {
                        handler.load(configProperties);
                    } catch(Exception e) {
                        error("Error loading configuration property value for " + handler.annotation.name() + ": " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Runs the tool using the passed input stream as if it was standard in.
     */
    public final void run(InputStream in)
        throws Exception
    {
        // Runs a stream without echo, so neither prompts nor command output reach System.out
        // through the reader.
        run(in, false);
    }

    /**
     * Runs the tool using the passed input stream as if it was standard in.
     */
    public final void run(InputStream in, boolean echo)
        throws Exception
    {
        // Creates the reader while the terminal factory is off, giving it a plain terminal without
        // ANSI or key bindings, then puts auto-detection back for later readers.
        TerminalFactory.reset();
        TerminalFactory.configure("off");
        final ConsoleReader consoleReader = new ConsoleReader(in, new EchoControlOutputStream(System.out));
        TerminalFactory.configure("auto");
        run(consoleReader, false, echo);
    }

    /**
     * Runs the tool using the passed file as a command script.
     */
    public final void run(File file)
        throws Exception
    {
        // Runs the file as a stream with echo on, so prompts and results are printed between the
        // start and done markers.
        System.out.println("\n****** Running script '" + file + "' ******");
        run(new BufferedInputStream(new FileInputStream(file)), true);
        System.out.println("****** Done ******");
    }

    /**
     * Runs the tool using system.in and system.out, with full interactive
     * support
     */
    public final void run()
        throws Exception
    {
        // Setting the system property nv.console.jline.disable to true forces a plain terminal;
        // otherwise the terminal type is auto-detected.
        TerminalFactory.reset();
        if(Boolean.getBoolean("nv.console.jline.disable")) {
            TerminalFactory.configure("off");
        } else {
            TerminalFactory.configure("auto");
        }
        
        final ConsoleReader reader = new ConsoleReader(System.in, new EchoControlOutputStream(System.out));
        // Resets the factory after building the reader, so later readers detect their own terminal
        // again.
        TerminalFactory.configure("auto");
        TerminalFactory.reset();

        run(reader, true, true);
    }

    /**
     * Set the name of the tool. This can be called in a pre-loop task to change
     * the default name of "Interactive Tool" before running the tool.
     */
    public void setToolName(String name)
    {
        // Affects the banner and history path of the next run, but not the config file already
        // chosen by the constructor.
        this.name = name;
    }

    /**
     * Set the prompt string for the tool.
     */
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    /**
     * Gets the current width of the console in characters
     */
    public int getConsoleWidth()
    {
        // Returns -1 with no active session; callers pass this width straight to the table
        // formatter.
        if(reader != null) {
            return reader.getTerminal().getWidth();
        } else {
            return -1;
        }
    }

    /**
     * Gets the current height of the console in characters
     */
    public int getConsoleHeight()
    {
        if(reader != null) {
            return reader.getTerminal().getHeight();
        } else {
            return -1;
        }
    }

    /**
     * Prints a warning message in bright red.
     */
    public final void warn(String warning)
    {
        // Goes through info, so the bright red text reaches the reader when a session is active.
        info(Ansi.ansi().fgBright(Ansi.Color.RED).a(warning).reset().toString());
    }

    /**
     * Print an error message
     */
    @Override
    public final void error(String error)
    {
        error(error, null);
    }

    /**
     * Print an error message with an optional stacktrace.
     */
    @Override
    public void error(String error, Throwable cause)
    {
        // With echo on, errors go straight to System.err; with echo off they are printed in red
        // through info, to the reader when one is active. A stack trace is added only when a cause
        // is given and the stacktraces property is on.
        if(echo) {
            System.err.println(error);
            if(cause != null && showExceptions) {
                System.err.println(UtlThrowable.prepareStackTrace(cause));
            }
        } else {
            info(Ansi.ansi().fg(Ansi.Color.RED).a(error).reset().toString());
            if(cause != null && showExceptions) {
                info(Ansi.ansi().fg(Ansi.Color.RED).a(UtlThrowable.prepareStackTrace(cause)).reset().toString());
            }
        }
    }

    /**
     * Print an info message
     */
    @Override
    public void info(String message)
    {
        // Prints through the reader and flushes; if the reader fails, or no session is active, the
        // message goes to System.out.
        if(reader != null) {
            try {
                reader.println(message);
                reader.flush();
            } catch(IOException e) {
                System.out.println(message);
            }
        } else {
            System.out.println(message);
        }
    }

    /**
     * Adds a property change handler for a given property
     */
    public void addConfigPropertyChangeHandler(final String property, PropertyChangeHandler changeHandler)
    {
        // Only works for properties already registered; an unknown name throws
        // IllegalArgumentException.
        ConfigPropertyHandler handler = configPropertyHandlers.get(property);
        if(handler == null) {
            throw new IllegalArgumentException("Unknown config property: " + property);
        } else {
            handler.addChangeHandler(changeHandler);
        }
    }

    /**
     * Removes a property change handler for a given property
     */
    public void removeConfigPropertyChangeHandler(final String property, PropertyChangeHandler changeHandler)
    {
        // Looks the property up the same way; an unknown name throws IllegalArgumentException.
        ConfigPropertyHandler handler = configPropertyHandlers.get(property);
        if(handler == null) {
            throw new IllegalArgumentException("Unknown config property: " + property);
        } else {
            handler.removeChangeHandler(changeHandler);
        }
    }

    /**
     * Add a hook to be invoked when the tool is closed.
     */
    public void addCloseHook(Runnable closeHook)
    {
        // A hook already present is not added twice, and hooks run in the order they were added.
        closeHooks.add(closeHook);
    }

    /**
     * Add a task to be invoked before the command loop starts.
     */
    public void addPreCommandLoopTask(Runnable runnable)
    {
        // Tasks run in insertion order at the start of each session; a task already present is not
        // added twice.
        preCommandLoopTasks.add(runnable);
    }

    public void removeCloseHook(Runnable closeHook)
    {
        closeHooks.remove(closeHook);
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private final static String asString(Object value)
    {
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public final PrintStream out()
    {
        // Falls back to the process streams if the field has been set to null.
        return out == null ? System.out : out;
    }

    @Override
    public final PrintStream err()
    {
        return err == null ? System.err : err;
    }

    public String getName()
    {
        return name;
    }

    public void listCommands(String filter)
    {
        // Lists non-hidden command keywords, lowercased and filtered by a case-insensitive
        // substring match. In an interactive session jline lays them out as completion candidates;
        // otherwise they are sorted and printed one per line.
        if(filter != null) {
            filter = filter.toLowerCase();
        }
        List<CharSequence> candidates = new ArrayList<CharSequence>();
        try {
            for(Map.Entry<String, com.prilavia.tools.interactive.commands.Command> entry : commands.entrySet()) {
                AnnotatedCommand.Command ac = entry.getValue().getClass().getAnnotation(AnnotatedCommand.Command.class);
                if(ac == null || !ac.hidden()) {
                    String command = entry.getKey().toLowerCase();
                    if(filter != null && command.indexOf(filter) < 0) {
                        continue;
                    }
                    candidates.add(entry.getKey().toLowerCase());
                }
            }

            if(reader != null && interactive) {
                CandidateListCompletionHandler.printCandidates(reader, candidates);
            } else {
                Collections.sort(candidates, new Comparator<CharSequence>() {
                    @Override
                    public int compare(CharSequence o1, CharSequence o2)
                    {
                        return o1.toString().compareTo(o2.toString());
                    }
                });
                for(CharSequence command : candidates) {
                    info(command.toString());
                }
            }
        } catch(IOException e) {
            error("Error listing commands", e);
            return;
        }

    }

    /**
     * A property configuration change handler
     */
    public interface PropertyChangeHandler
    {
        /**
         * On property change handler method for a property
         * 
         * @param property
         *            - the property name
         * @param value
         *            - the new property value
         */
        public void onPropertyChange(String property, Object value);
    }
}
