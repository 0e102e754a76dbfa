/*
 * Checks UtlNet's local host lookups against InetAddress, the search for a first active network
 * interface with a tracer collecting its log lines, and the handling of a broken localhost
 * override. For the override test, main runs in a JVM of its own through UtlPoolTest.runJava so
 * that the property can be passed on the command line.
 */
package com.prilavia.util;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UtlNetTest {
	@Test
	public void findsTheLocalHostAndTheFirstActiveInterface() throws Exception {
		final InetAddress local = UtlNet.getLocalHostInetAddress();
		assertEquals(local.getHostAddress(), UtlNet.getLocalHostAddress());
		assertEquals(local.getHostName(), UtlNet.getLocalHostName());
		// The host name resolves here, so the display form equals the plain name and the "?"
		// argument is not what comes back.
		assertEquals(UtlNet.getLocalHostName(), UtlNet.getLocalHostNameForDisplay("?"));
		assertTrue(UtlNet.isAddressLocal(local));
		assertTrue(UtlNet.isAddressLocal(InetAddress.getLoopbackAddress()));

		final List<String> trace = new ArrayList<String>();
		// The tracer is enabled and keeps every message, so the first and last log lines of the
		// search can be checked.
		final NetworkInterface nif = UtlNet.getFirstActiveNetworkInterface(new UtlNet.DebugTracer() {
			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void log(String msg) {
				trace.add(msg);
			}
		}, false);
		assertEquals("Finding a suitable network interface for use...", trace.get(0));
		if (nif != null) { // a machine may have no interface but loopback
			assertTrue(nif.isUp() && !nif.isLoopback() && !nif.isVirtual());
			// The descriptor starts with "[name,<", and the final trace line embeds that same
			// descriptor.
			final String descriptor = UtlNet.formatNetworkInterfaceDescriptor(nif);
			assertTrue(descriptor, descriptor.startsWith("[" + nif.getName() + ",<"));
			assertEquals("..." + descriptor + " is a suitable interface. Terminating search.", trace.get(trace.size() - 1));
			assertTrue(UtlNet.isAddressLocal(UtlNet.getFirstInetAddress(nif)));
		}
	}

	/** Run in a JVM of its own by {@link #aBadOverrideIsReportedByItsKeyAndSkipped()}. */
	public static void main(String[] args) throws Exception {
		// The "local=" prefix lets the parent test find the address in the child JVM's output.
		System.out.println("local=" + UtlNet.getLocalHostAddress());
	}

	@Test
	public void aBadOverrideIsReportedByItsKeyAndSkipped() throws Exception {
		// a broken IPv6 literal fails without asking a name server
		final String out = UtlPoolTest.runJava(UtlNetTest.class, "-Dnv.overridelocalhost=[bad");
		// The warning names both the property key and its value and ends with a line separator.
		assertTrue(out, out.contains("WARNING: failed to resolve nv.overridelocalhost=[bad" + System.lineSeparator()));
		// The child still reports the same local address as this JVM, so the bad override was
		// skipped.
		assertTrue(out, out.contains("local=" + UtlNet.getLocalHostAddress()));
	}
}
