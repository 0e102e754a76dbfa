/*
 * Checks how gauges of each value type print, how field- and method-reflecting gauges read a live
 * object, and the IllegalStateException messages of AbstractGauge getters. Each gauge writes its
 * value through get with a NumberFormat. A reflecting gauge takes its type from the member's
 * declared type, reads the member on each call and rejects an Object member.
 */
package com.prilavia.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Test;

import com.prilavia.lang.XString;

public class GaugeTest {

    /**
     * The US locale prints the long 4000 as "4,000" and decimals with a point.
     */
    private static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);

    /**
     * The last test takes index i as the getter of the gauge Type whose ordinal is i, so this
     * order must follow Type's constants.
     */
    private static final String[] GETTERS = { "getBooleanValue", "getByteValue", "getCharValue", "getShortValue", "getIntValue", "getLongValue", "getFloatValue", "getDoubleValue",
            "getStringValue" };

    /**
     * Every field has a getter of the same name, so one list of names serves both the Field and
     * the Method lookups.
     */
    static class Holder {
        boolean flag = true;
        byte b = 1;
        char c = 'x';
        short s = 2;
        int i = 3;
        /**
         * A boxed Long still gives Type Long.
         */
        Long l = 4L;
        float f = 5.5f;
        double d = 6.5;
        String str = "seven";
        XString xs = XString.create("eight");
        /**
         * A null boxed value reads as 0.
         */
        Integer none = null;
        Object other = null;

        boolean flag() { return flag; }
        byte b() { return b; }
        char c() { return c; }
        short s() { return s; }
        int i() { return i; }
        Long l() { return l; }
        float f() { return f; }
        double d() { return d; }
        String str() { return str; }
        XString xs() { return xs; }
        Integer none() { return none; }
        Object other() { return other; }
    }

    /**
     * "other" is left out because both reflecting gauges reject an Object member, as the end of
     * the second test shows.
     */
    private static final String[] MEMBERS = { "flag", "b", "c", "s", "i", "l", "f", "d", "str", "xs", "none" };

    private static String output(IStats.Gauge gauge) {
        final StringBuilder sb = new StringBuilder();
        gauge.get(sb, FORMAT);
        return sb.toString();
    }

    @Test
    public void plainGaugesOfEveryType() {
        final IStats.Gauge[] gauges = {
                new BooleanGauge("g") { @Override public boolean getBooleanValue() { return true; } },
                new ByteGauge("g") { @Override public byte getByteValue() { return 1; } },
                new CharGauge("g") { @Override public char getCharValue() { return 'x'; } },
                new ShortGauge("g") { @Override public short getShortValue() { return 2; } },
                new IntGauge("g") { @Override public int getIntValue() { return 3; } },
                new LongGauge("g") { @Override public long getLongValue() { return 4000; } },
                new FloatGauge("g") { @Override public float getFloatValue() { return 5.5f; } },
                new DoubleGauge("g") { @Override public double getDoubleValue() { return 6.5; } },
                new StringGauge("g") { @Override public XString getStringValue() { return XString.create("seven"); } } };
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gauges.length; i++) {
            sb.append(output(gauges[i])).append(' ');
        }
        // Only the long has four digits, so only it shows grouping.
        assertEquals("true 1 x 2 3 4,000 5.5 6.5 seven ", sb.toString());
    }

    @Test
    public void reflectingGaugesReadFieldsAndGettersWhenAsked() throws Exception {
        final Holder holder = new Holder();
        final IStats.Gauge[] byField = new IStats.Gauge[MEMBERS.length];
        final IStats.Gauge[] byMethod = new IStats.Gauge[MEMBERS.length];
        for (int i = 0; i < MEMBERS.length; i++) {
            // getDeclaredField and getDeclaredMethod find Holder's package-private members.
            byField[i] = new FieldReflectingGauge(MEMBERS[i], holder, Holder.class.getDeclaredField(MEMBERS[i]));
            byMethod[i] = new MethodReflectingGauge(MEMBERS[i], holder, Holder.class.getDeclaredMethod(MEMBERS[i]));
        }
        for (IStats.Gauge[] gauges : new IStats.Gauge[][] { byField, byMethod }) {
            final StringBuilder sb = new StringBuilder();
            for (IStats.Gauge gauge : gauges) {
                sb.append(output(gauge)).append(' ');
            }
            // a null boxed value reads as zero
            assertEquals("true 1 x 2 3 4 5.5 6.5 seven eight 0 ", sb.toString());
            // Index 5 is the boxed Long field and 9 the XString, which reports Type String.
            assertEquals(IStats.Gauge.Type.Long, gauges[5].getType());
            assertEquals(IStats.Gauge.Type.String, gauges[9].getType());
        }
        // Both gauge kinds read the holder afresh, so changes show without rebuilding them.
        holder.i = 42;
        holder.str = "changed";
        assertEquals(42, byField[4].getIntValue());
        assertEquals(42, byMethod[4].getIntValue());
        assertEquals("changed", byField[8].getStringValue().getValue());
        assertEquals("changed", byMethod[8].getStringValue().getValue());

        try {
            new FieldReflectingGauge("other", holder, Holder.class.getDeclaredField("other"));
            fail();
        }
        catch (IllegalArgumentException e) {
        }
        try {
            new MethodReflectingGauge("other", holder, Holder.class.getDeclaredMethod("other"));
            fail();
        }
        catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void wrongGetterSaysCannotCallAndMissingOverrideSaysMustBeOverridden() throws Exception {
        for (final IStats.Gauge.Type type : IStats.Gauge.Type.values()) {
            // a gauge that overrides no getter
            final AbstractGauge gauge = new AbstractGauge("g", type) {
            };
            for (int i = 0; i < GETTERS.length; i++) {
                final Method getter = AbstractGauge.class.getMethod(GETTERS[i]);
                // The getter matching the gauge's type says it must be overridden; every other
                // getter says it cannot be called.
                final String expected = (i == type.ordinal()) ? GETTERS[i] + "() must be overridden by a " + type + " Gauge."
                        : "Cannot call " + GETTERS[i] + "() on a " + type + " Gauge.";
                try {
                    // Reflection wraps the getter's exception in InvocationTargetException, so the
                    // checks read its cause.
                    getter.invoke(gauge);
                    fail();
                }
                catch (InvocationTargetException e) {
                    assertEquals(IllegalStateException.class, e.getCause().getClass());
                    // Every message starts with the gauge's name in quotes and the word Gauge.
                    assertEquals("'g' Gauge: " + expected, e.getCause().getMessage());
                }
            }
        }
    }
}
