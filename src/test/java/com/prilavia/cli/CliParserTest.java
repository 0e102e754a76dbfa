/*
 * Tests the command line parser on boolean, integer, long, double and string options with short
 * and long forms. It checks how values attach, how repeats and "--" are handled, that a new parse
 * starts from scratch, and the exact message for each kind of bad input.
 */
package com.prilavia.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class CliParserTest
{
    @Test
    public void parsesEachKindOfOption() throws Exception
    {
        CliParser p = new CliParser();
        CliParser.BooleanOption all = p.addBooleanOption('a', "all");
        CliParser.BooleanOption brief = p.addBooleanOption('b', "brief");
        CliParser.BooleanOption quiet = p.addBooleanOption("quiet");
        CliParser.IntegerOption num = p.addIntegerOption('n', "num");
        CliParser.LongOption size = p.addLongOption("size");
        CliParser.DoubleOption ratio = p.addDoubleOption('r', "ratio");
        CliParser.StringOption name = p.addStringOption('s', "name");
        CliParser.IntegerOption unset = p.addIntegerOption("unset");

        // "-ab" sets both short flags, and "x" after it stays positional. "--quiet" consumes
        // "FALSE" as its value, since "FALSE" is missing from the remaining args. Everything after
        // "--", including "-z" and "--num", is positional.
        p.parse(new String[] { "-ab", "x", "--quiet", "FALSE", "-n", "3", "--num=4", "--size", "5000000000", "--ratio=0.5",
                "-s", "", "y", "--", "-z", "--num" });

        assertTrue(all.getBooleanValue());
        assertTrue(brief.getBooleanValue());
        assertFalse(quiet.getBooleanValue());
        // num is given twice ("-n 3" and "--num=4"): the single value is the last one, while
        // getOptionValues keeps both in order.
        assertEquals(4, num.getIntegerValue());
        assertEquals(Arrays.asList(3, 4), p.getOptionValues(num));
        // 5000000000 is beyond int range, so it only parses because size is a long option.
        assertEquals(5000000000L, p.getOptionValue(size));
        assertEquals(0.5, ratio.getDoubleValue(), 0);
        // An explicit empty argument is a valid string value, not a missing one.
        assertEquals("", name.getStringValue());
        assertNull(p.getOptionValue(unset));
        // The two-argument lookup returns the given default when the option was never parsed.
        assertEquals(7, p.getOptionValue(unset, 7));
        assertArrayEquals(new String[] { "x", "y", "-z", "--num" }, p.getRemainingArgs());

        // a second parse sees only its own input
        p.parse(new String[] { "--all" });
        assertTrue(all.getBooleanValue());
        assertFalse(num.hasValue());
        assertEquals(0, p.getRemainingArgs().length);
    }

    @Test
    public void rejectsBadInputWithMessage()
    {
        CliParser p = new CliParser();
        p.addBooleanOption('v', "verbose");
        p.addIntegerOption('p', "port");
        assertRejected(p, "Unknown option '--prt'", "--prt=1");
        assertRejected(p, "Unknown option '-x'", "-x");
        // Grouped short flags are checked one by one, and the unknown one is reported alone as
        // "-x".
        assertRejected(p, "Unknown option '-x'", "-vx");
        // A value-taking option cannot be part of a flag group, even when it is a known option.
        assertRejected(p, "'-p' is not an option flag", "-vp");
        assertRejected(p, "Value expected after option '--port'", "--port");
        assertRejected(p, "Invalid value 'x' for option '--port'", "--port=x");
        // "1.5" is rejected because the integer option does not accept a fractional value.
        assertRejected(p, "Invalid value '1.5' for option '--port'", "-p", "1.5");
    }

    /**
     * Fails the test if parsing succeeds, and otherwise requires the exact OptionException
     * message.
     */
    private static void assertRejected(CliParser p, String message, String... args)
    {
        try
        {
            p.parse(args);
            fail("parsed " + Arrays.toString(args));
        }
        catch (CliParser.OptionException e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
