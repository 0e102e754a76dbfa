/*
 * Tests ConfigInjector, which fills @Configured fields and setter methods from Config properties.
 * A property value wins over a declared default. An item with neither is left untouched, a
 * required item without a value is refused, and a final field is refused.
 */
package com.prilavia.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prilavia.cli.annotations.Configured;
import com.prilavia.config.Config;

import org.junit.After;
import org.junit.Test;

public class ConfigInjectorTest
{
    public static class Target
    {
        /**
         * The property replaces "initial" when set.
         */
        @Configured(property = "cli.test.name")
        String name = "initial";
        /**
         * cli.test.port is never set, so the declared default of 80 applies.
         */
        @Configured(property = "cli.test.port", defaultValue = "80")
        int port;
        long rate;

        /**
         * A setter is called with the converted property value or its default.
         */
        @Configured(property = "cli.test.rate", defaultValue = "5")
        public void setRate(long rate)
        {
            this.rate = rate;
        }
    }

    public static class Unset
    {
        /**
         * No property and no default: the initial values and the setter must be left as they are.
         */
        @Configured(property = "cli.test.unset")
        String unset = "kept";
        @Configured(property = "cli.test.unset")
        int unsetNumber = 9;
        int other = 7;

        @Configured(property = "cli.test.unset")
        public void setOther(int other)
        {
            this.other = other;
        }
    }

    public static class Required
    {
        @Configured(property = "cli.test.required", required = true)
        String value;
    }

    public static class FinalField
    {
        @Configured(property = "cli.test.name")
        final String value = "x";
    }

    /**
     * Clears the properties the tests set and takes a new Config snapshot, so values do not leak
     * into other tests.
     */
    @After
    public void clear()
    {
        System.clearProperty("cli.test.name");
        System.clearProperty("cli.test.rate");
        Config.resetEnvironment();
    }

    @Test
    public void fillsFieldsAndSettersFromConfig() throws Exception
    {
        System.setProperty("cli.test.name", "alice");
        System.setProperty("cli.test.rate", "9");
        // Config reads a snapshot, so the new properties only become visible after
        // resetEnvironment.
        Config.resetEnvironment();
        Target t = new Target();
        ConfigInjector.createInjector(t).populate();
        assertEquals("alice", t.name);
        assertEquals(80, t.port);
        assertEquals(9, t.rate);

        System.clearProperty("cli.test.rate");
        Config.resetEnvironment();
        // Injecting again into the same object after the property is gone applies the default of 5
        // in place of 9.
        ConfigInjector.createInjector(t).populate();
        assertEquals(5, t.rate);
    }

    @Test
    public void leavesUnsetItemsWithoutDefaultAlone() throws Exception
    {
        Unset t = new Unset();
        ConfigInjector.createInjector(t).populate();
        assertEquals("kept", t.unset);
        assertEquals(9, t.unsetNumber);
        assertEquals(7, t.other);
    }

    @Test
    public void refusesMissingRequiredValueAndFinalField()
    {
        // The message names the property and then the class and field.
        assertRefused(new Required(), "Configured property required but no value found (cli.test.required): "
                + Required.class.getName() + ".value");
        assertRefused(new FinalField(), "Configured field must not be final (cli.test.name): " + FinalField.class.getName() + ".value");
    }

    private static void assertRefused(Object target, String message)
    {
        try
        {
            ConfigInjector.createInjector(target).populate();
            fail("populated " + target);
        }
        catch (CliException e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
