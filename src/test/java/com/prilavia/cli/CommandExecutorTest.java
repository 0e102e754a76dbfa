/*
 * Tests CommandExecutor, which turns annotated Java code into a runnable command. A command is
 * either a method whose parameters carry the values, or a class whose annotated fields are filled
 * before its run method is called. The tests cover lookup by name or alias, conversion of text to
 * int, long, enum, String and array, defaults and optional values, the help flag and help output
 * in text and HTML, error messages, and invokeAndExit in a child JVM.
 */
package com.prilavia.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.cli.annotations.Argument;
import com.prilavia.cli.annotations.Command;
import com.prilavia.cli.annotations.Option;
import com.prilavia.cli.annotations.RemainingArgs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandExecutorTest
{
    /**
     * Method-based commands. seen records the converted arguments of copy so tests can check them.
     */
    public static class Tool
    {
        String seen;

        @Command(description = "Copies files", aliases = { "cp" })
        public int copy(@Option(shortForm = 'v', longForm = "verbose") boolean verbose,
                @Option(shortForm = 'n', longForm = "count", description = "How many", defaultValue = "3") int count,
                @Argument(name = "unit", position = 1) TimeUnit unit,
                @Argument(name = "level", position = 2, required = false) int level,
                @RemainingArgs(name = "files", description = "Files", required = false) String[] files)
        {
            // The return value of copy is the count, so a test can tell from the result alone that
            // a default or given count arrived.
            seen = verbose + " " + count + " " + unit + " " + level + " " + Arrays.toString(files);
            return count;
        }

        /**
         * No parameter annotations, so the two values are positional arguments named arg1 and arg2
         * in error messages.
         */
        @Command(name = "add")
        public long sum(long a, long b)
        {
            return a + b;
        }

        /**
         * Both arguments are optional, and p must be one of "a" or "b" when given.
         */
        @Command(name = "pick")
        public String pick(@Argument(name = "p", position = 1, required = false, validOptions = { "a", "b" }) String p,
                @Argument(name = "unit", position = 2, required = false) TimeUnit unit)
        {
            return p + " " + unit;
        }
    }

    /**
     * A class-level command. Options, the positional argument and the remaining args are set into
     * fields, and then run is invoked.
     */
    @Command(name = "greet")
    public static class Greet
    {
        @Option(shortForm = 'l', longForm = "loud")
        boolean loud;
        @Option(shortForm = 't', longForm = "times")
        Integer times;
        @Argument(name = "who", position = 1)
        String who;
        /**
         * A String rather than an array, so remaining args arrive joined by spaces ("a b"), and
         * null when there are none.
         */
        @RemainingArgs(name = "rest", description = "Rest", required = false)
        String rest;

        public String run()
        {
            return (loud ? "HI " : "hi ") + who + " " + rest;
        }
    }

    /**
     * Puts a required argument after an optional one, which the executor refuses when it is built.
     */
    public static class BadOrder
    {
        @Command
        public void run(@Argument(name = "a", position = 1, required = false) String a, @Argument(name = "b", position = 2) String b)
        {
        }
    }

    /** Run in a child JVM by {@link #invokeAndExitExitsWithStatus()}. */
    public static class ExitMain
    {
        public static void main(String[] args) throws Exception
        {
            // Runs the copy command through its alias with the child's own arguments.
            CommandExecutor.invokeAndExit(new Tool(), "cp", args);
        }
    }

    @Test
    public void runsMethodCommandWithConvertedValues() throws Exception
    {
        Tool t = new Tool();
        // Trace: -v gives verbose true, --count=5 gives count 5, "SECONDS" becomes the TimeUnit
        // constant, "2" is level and "a" "b" fill files; the result is the count, 5.
        assertEquals(5, CommandExecutor.createExecutor(t, "cp").execute("-v", "--count=5", "SECONDS", "2", "a", "b"));
        assertEquals("true 5 SECONDS 2 [a, b]", t.seen);
        // "2" and "40" are converted to long, and the boxed sum is 42L.
        assertEquals(42L, CommandExecutor.createExecutor(t, "add").execute("2", "40"));
        // An unknown command name yields null here, whereas invokeAndExit throws for one.
        assertNull(CommandExecutor.createExecutor(t, "nope"));
    }

    @Test
    public void findsCommandByItsMethodName() throws Exception
    {
        // Lookup ignores case, and the reported name is the method name rather than the alias it
        // was found by.
        assertEquals("copy", CommandExecutor.createExecutor(new Tool(), "COPY").getCommandName());
    }

    @Test
    public void leavesOutOptionalPrimitives() throws Exception
    {
        Tool t = new Tool();
        assertEquals(3, CommandExecutor.createExecutor(t, "cp").execute("DAYS"));
        // Only the required unit is given: verbose is false, count uses its default of 3, the
        // optional int level is 0, and files is an empty array, not null.
        assertEquals("false 3 DAYS 0 []", t.seen);
    }

    @Test
    public void runsClassCommandThroughFields() throws Exception
    {
        Greet g = new Greet();
        // Uses the class form: the command name comes from the class annotation, and the method
        // named is the one to run.
        CommandExecutor ce = CommandExecutor.createExecutor(g, Greet.class.getMethod("run"));
        assertEquals("greet", ce.getCommandName());
        assertEquals("HI bob a b", ce.execute("--loud", "bob", "a", "b"));
        ce.execute("--times=2", "bob");
        // An Integer field takes the value directly from "--times=2".
        assertEquals(Integer.valueOf(2), g.times);
    }

    @Test
    public void leftOutOptionResetsPrimitiveField() throws Exception
    {
        CommandExecutor ce = CommandExecutor.createExecutor(new Greet(), Greet.class.getMethod("run"));
        assertEquals("HI bob null", ce.execute("--loud", "bob"));
        // The same object is reused, and the second call sets loud back to false because the flag
        // was left out.
        assertEquals("hi bob null", ce.execute("bob"));
    }

    @Test
    public void leavesOutOptionalArgumentsWithValidOptions() throws Exception
    {
        CommandExecutor pick = CommandExecutor.createExecutor(new Tool(), "pick");
        // Left-out optional String and enum arguments arrive as null, and the validOptions check
        // only applies when a value is given.
        assertEquals("null null", pick.execute());
        assertEquals("a null", pick.execute("a"));
    }

    @Test
    public void reportsHelpRequest() throws Exception
    {
        Tool t = new Tool();
        CommandExecutor ce = CommandExecutor.createExecutor(t, "cp");
        // A help flag returns null without running the command, even with other arguments present,
        // as the "--help DAYS" call shows by leaving seen null.
        assertNull(ce.execute("-h"));
        assertTrue(ce.wasHelpRequested());
        ce.execute("--help", "DAYS");
        assertTrue(ce.wasHelpRequested());
        assertNull(t.seen);
        ce.execute("-v", "DAYS", "1");
        // A normal run clears the help flag set by the earlier call.
        assertFalse(ce.wasHelpRequested());
    }

    @Test
    public void printsHelpAsTextAndHtml() throws Exception
    {
        CommandExecutor ce = CommandExecutor.createExecutor(new Tool(), "cp");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ce.help(new PrintStream(bytes, true, "UTF-8"));
        String text = bytes.toString("UTF-8");
        // Text help starts with the name and aliases, then the description, then a usage line in
        // which optional items are bracketed.
        assertTrue(text, text.startsWith("copy | cp\n  Copies files\nUsage:\n  copy [-v] [-n] <unit> [<level>] \n"));
        assertTrue(text, text.contains("\n       [<-v|--verbose> ]\n"));
        assertTrue(text, text.contains("\n       [<-n|--count> How many (default='3')]\n"));
        assertTrue(text, text.contains("\n       unit:"));
        assertTrue(text, text.contains("\n       [level: a 'int']\n"));
        assertTrue(text, text.contains("\n       [files: Files]\n"));
        StringBuilder optionHtml = new StringBuilder();
        // The first option handler is verbose, in the order the parameters are declared, and its
        // HTML usage matches the text form because it has no characters to escape.
        ce.getOptionHandlers().get(0).appendHtmlUsage(optionHtml);
        assertEquals("[<-v|--verbose> ]", optionHtml.toString());

        StringWriter html = new StringWriter();
        IndentingWriter out = new IndentingWriter(new BufferedWriter(html), "  ");
        ce.helpHtml(out);
        // Closing flushes the BufferedWriter, so the StringWriter holds the full output before it
        // is read.
        out.close();
        assertTrue(html.toString(), html.toString().startsWith("<div class=\"commandDescription\">Copies files</div>"));
        // Angle brackets in the usage line are escaped for HTML. The line break after <pre> is the
        // platform separator, while the usage text itself uses '\n'.
        assertTrue(html.toString(), html.toString().contains("<pre>" + System.lineSeparator() + "Usage:\n  copy [-v] [-n] &lt;unit&gt; [&lt;level&gt;]"));
    }

    @Test
    public void rejectsBadArguments() throws Exception
    {
        Tool t = new Tool();
        CommandExecutor add = CommandExecutor.createExecutor(t, "add");
        // The message gives the count and the arguments themselves.
        assertFails(add, "Too many arguments (3) for command 'add' [1, 2, 3]", "1", "2", "3");
        // Unannotated parameters are reported by their positional names.
        assertFails(add, "Too few arguments. Expected value for 'arg2'.", "1");
        CommandExecutor copy = CommandExecutor.createExecutor(t, "cp");
        assertFails(copy, "Unknown option '-q'", "-q", "DAYS");
        try
        {
            // The rule between required and optional arguments is checked when the executor is
            // built, before any execute call.
            CommandExecutor.createExecutor(new BadOrder(), BadOrder.class.getMethod("run", String.class, String.class));
            fail("required argument after optional accepted");
        }
        catch (CliException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("required arguments cannot fallow optional arguments"));
        }
        try
        {
            // An unknown command throws before any exit, so this case can run inside the test JVM.
            CommandExecutor.invokeAndExit(t, "nope", new String[0]);
            fail("unknown command invoked");
        }
        catch (CliException e)
        {
            assertEquals("No command named 'nope' in '" + Tool.class.getName() + "'", e.getMessage());
        }
    }

    /**
     * Fails the test if execute succeeds, and otherwise requires the exact CliException message.
     */
    private static void assertFails(CommandExecutor ce, String message, String... args) throws Exception
    {
        try
        {
            ce.execute(args);
            fail("executed " + Arrays.toString(args));
        }
        catch (CliException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * invokeAndExit is run in a child JVM so the process exit does not end the test run.
     */
    @Test
    public void invokeAndExitExitsWithStatus() throws Exception
    {
        String[] ok = runExitMain("-v", "DAYS", "1");
        assertEquals("0", ok[0]);
        String[] bad = runExitMain("NOPE");
        // An invalid enum value gives status 255, the failure message on stderr and the command
        // help on stdout.
        assertEquals("255", bad[0]);
        assertTrue(bad[2], bad[2].startsWith("Command execution failed: NOPE is not a valid option for unit."));
        assertTrue(bad[1], bad[1].startsWith("copy | cp\n  Copies files\nUsage:"));
    }

    /** Returns exit status, stdout and stderr of ExitMain run with the given arguments. */
    private static String[] runExitMain(String... args) throws Exception
    {
        // Four fixed slots (java binary, -cp, classpath, main class) come before the passed
        // arguments.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        // The child reuses this JVM's classpath so it can load ExitMain and the code under test.
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = ExitMain.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).start();
        // Both streams are read to their end before waitFor. The 60 second timeout is only for the
        // wait after that.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("child JVM did not end", p.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(p.exitValue()), out, err };
    }
}
