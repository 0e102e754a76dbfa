package com.prilavia.util;

import com.prilavia.config.Config;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Shared utility methods for working with IP/network related constructs
 *
 */
public final class UtlNet {

    /**
	 * Interface for tracing debug for network discovery
	 */
    public interface DebugTracer {
        boolean isEnabled();

        void log(String msg);
    }

    /**
     * Read once at class load; later changes to the property have no effect on the slow-lookup
     * warning.
     */
    private static final boolean WARN_ON_SLOW_HOSTNAME_RESOLUTION = Config.getValue("nv.net.warnonslowhostnameresolution", true);
    /**
     * These four fields are set once by the static initializer and never written again, so every
     * accessor sees the same resolution result.
     */
    private static InetAddress localhostInetAddress;
    private static String localhostAddress;
    private static String localhostName;
    /**
     * Holds the last resolution failure, or null. Accessors rethrow it when the matching field is
     * null, so it may be null even when nothing resolved, because the interface scan clears it.
     */
    private static UnknownHostException unknownHostException;

    static {
        // Runs before any static accessor can be used, so lookup cost and any reverse-DNS delay
        // are paid during class initialization.
        initializeLocalHost();
    }

    /**
     * Helper method to infer local host from an configured override
     * 
     * @param localhostOverride
     *            The configured host name or address to use as local host
     * @return The resolved address, or null if it could not be resolved
     */
    private static final InetAddress inferLocalHostFromOverride(final String localhostOverride) {
        // A null override means "not configured"; return null so the caller falls through to the
        // default resolution.
        if (localhostOverride != null) {
            try {
                return InetAddress.getByName(localhostOverride);
            } catch (final UnknownHostException e) {
                System.err.println("WARNING: failed to resolve nv.overridelocalhost=" + localhostOverride);
                // Recorded so a later accessor can rethrow it, unless a later step clears it
                // first.
                unknownHostException = e;
                return null;
            }
        }

        return null;
    }

    /**
     * Helper method to infer localhost using InetAddress's default resolution logic.
     * 
     * @return InetAddress for local host
     */
    private static final InetAddress inferLocalHostFromInetAdress() {
        try {
            return InetAddress.getLocalHost();
        } catch (final UnknownHostException e) {
            unknownHostException = e;
            return null;
        }
    }

    /**
     * Helper method to infer localhost by scanning the physical interfaces for a suitable one.
     * 
     * @return InetAddress for local host
     */
    private static final InetAddress inferLocalHostFromNetworkInterfaces() {
        // A SocketException is only logged; this method still falls back to
        // InetAddress.getLocalHost() rather than failing.
        NetworkInterface localhostNetworkInterface = null;
        try {
            localhostNetworkInterface = getFirstActiveNetworkInterface(false);
        } catch (final SocketException e) {
            System.err.println("*** WARNING: error trying to determine suitable network device [" + e.getClass().getName() + "] *** " + e.getMessage());
        }

        if (localhostNetworkInterface == null) {
            System.err.println("*** WARNING: unable to find suitable network device, falling back to InetAddress.getLocalHost() ***");
            return inferLocalHostFromInetAdress();
        }

        // IPv4 is preferred here; an IPv6 address is used only if the interface has no IPv4
        // address.
        final InetAddress result = getFirstInetAddress(localhostNetworkInterface);
        if (result == null) {
            System.err.println("*** WARNING: unable to find suitable IP on network device " + localhostNetworkInterface.getName() + ", falling back to InetAddress.getLocalHost() ***");
            return inferLocalHostFromInetAdress();
        }

        return result;
    }

    /**
     * Helper method to initialize localhost.
     * 
     */
    private static final void initializeLocalHost() {
        // check for an override first
        final String localhostOverride = Config.getValue("nv.overridelocalhost", null);
        // When the override resolves, the default and interface-scan steps are skipped entirely,
        // even if the override resolves to loopback.
        if (localhostOverride != null) {
            localhostInetAddress = inferLocalHostFromOverride(localhostOverride);
        }

        // first try to infer from InetAddress
        if (localhostInetAddress == null) {
            // Clear any failure left by a bad override so that only the failure of the step that
            // decides the result is reported.
            unknownHostException = null;
            localhostInetAddress = inferLocalHostFromInetAdress();

            // fall back to scanning network interfaces if unresolved or loopback
            if (localhostInetAddress == null || localhostInetAddress.isLoopbackAddress()) {
                // Cleared again because the scan can itself fall back to getLocalHost(), which
                // records a fresh failure.
                unknownHostException = null;
                localhostInetAddress = inferLocalHostFromNetworkInterfaces();
            }
        }

        // resolve host address and host name
        if (localhostInetAddress != null) {
            // Address and name stay null together when every step fails, and the accessors then
            // rethrow the recorded exception.
            localhostAddress = localhostInetAddress.getHostAddress();
            localhostName = getHostName(localhostInetAddress);
        }
    }

    /**
     * Helper method to convert an inet address to its (possibly) corresponding hostname.
     * 
     * @param addr
     *            The address to resolve
     * @return The hostname mapping for the specified address
     */
    public static final String inetAddrToName(final String addr) {
        try {
            final InetAddress address = InetAddress.getByName(addr);
            return getHostName(address);
        } catch (final UnknownHostException e) {
            // Turns the checked lookup failure into an unchecked one, so callers must catch
            // IllegalArgumentException for names that cannot be resolved.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Utility method to get (or resolve) a host name.
     * 
     * @param address
     *            The address to resolve
     * @return The resolved hostname for the supplied address
     */
    public static final String getHostName(final InetAddress address) {
        // Wall-clock timing; the warning fires only when getHostName() takes more than 1000 ms and
        // the config flag is on.
        final long start = System.currentTimeMillis();
        String hostname = null;
        try {
            hostname = address.getHostName();
            return hostname;
        } finally {
            // Inside finally so the slow lookup is reported even if getHostName() throws; hostname
            // is still null in that case.
            if (System.currentTimeMillis() - start > 1000 && WARN_ON_SLOW_HOSTNAME_RESOLUTION) {
                System.err.println("WARN: Host name resolution for " + address + " (" + hostname + ") took " + (System.currentTimeMillis() - start)
                        + "ms ... consider updating your hosts file?");
            }
        }
    }

    /**
     * Utility method to find the first active network interface on the local host.
     * 
     * @param multicastRequired
     *            Denotes whether the returned interface is required to support multicasting
     * @return The first active (and up) network interface
     * 
     * @throws SocketException
     */
    public static final NetworkInterface getFirstActiveNetworkInterface(final boolean multicastRequired) throws SocketException {
        // Delegates with no tracer, so this lookup produces no debug output.
        return getFirstActiveNetworkInterface(null, multicastRequired);
    }

    /**
     * Utility method to find the first active network interface on the local host.
     * 
     * @param tracer
     *            Optional tracer for debug output
     * @param multicastRequired
     *            Denotes whether the returned interface is required to support multicasting
     * @return The first active (and up) network interface
     * 
     * @throws SocketException
     */
    public static final NetworkInterface getFirstActiveNetworkInterface(final DebugTracer tracer, final boolean multicastRequired) throws SocketException {
        // Computed once so the tracer is never consulted again while the loop runs.
        boolean tracingEnabled = tracer != null && tracer.isEnabled();

        if (tracingEnabled) {
            tracer.log("Finding a suitable network interface for use...");
        }

        NetworkInterface nif;
        final Enumeration<NetworkInterface> nifEnumerator = NetworkInterface.getNetworkInterfaces();

        // Returns the first interface in enumeration order that passes every check. That order
        // comes from the platform, so the choice can differ between machines.
        whileloop: while (nifEnumerator.hasMoreElements()) {
            nif = nifEnumerator.nextElement();
            final String nifDescriptor = formatNetworkInterfaceDescriptor(nif);
            if (tracingEnabled) {
                tracer.log("...Checking " + nifDescriptor + "...");
            }

            if (nif.isUp()) {
                // A null hardware address is taken as meaning the interface is not physical, and
                // it is skipped.
                if (nif.getHardwareAddress() != null) {
                    // If multicast address is required, skip if multicast not supported
                    if (multicastRequired && !nif.supportsMulticast()) {
                        if (tracingEnabled) {
                            tracer.log("..." + nifDescriptor + " does not support multicast. Moving onto next one...");
                        }
                        continue whileloop;
                    }
                    if (!nif.isVirtual()) {
                        if (!nif.isLoopback()) {
                            if (tracingEnabled) {
                                tracer.log("..." + nifDescriptor + " is a suitable interface. Terminating search.");
                            }
                            return nif;
                        } else if (tracingEnabled) {
                            tracer.log("..." + nifDescriptor + " is loopback. Moving onto next one...");
                        }
                    } else if (tracingEnabled) {
                        tracer.log("..." + nifDescriptor + " is virtual. Moving onto next one...");
                    }
                } else if (tracingEnabled) {
                    tracer.log("..." + nifDescriptor + " is not a physical interface. Moving onto next one...");
                }
            } else if (tracingEnabled) {
                tracer.log("..." + nifDescriptor + " is not up. Moving onto next one...");
            }
        }
        // Null, not an exception, when no interface passes the checks; callers must handle null.
        return null;
    }

    /**
     * Utility method to return the first InetAddress bound to the supplied NetworkInterface.
     * 
     * @param networkInterface
     *            The network interface to inspect
     * @return The first inet address associated with the supplied network interface.
     */
    public static final InetAddress getFirstInetAddress(final NetworkInterface networkInterface) {
        final InetAddress v4Address = getFirstInetAddressByType(networkInterface, Inet4Address.class);
        if (v4Address != null) {
            return v4Address;
        }

        return getFirstInetAddressByType(networkInterface, Inet6Address.class);
    }

    /**
     * Formats a network interface descriptor for diagnostic and error message purposes.
     * 
     * @param nif
     *            The network interface.
     * @return The formatted description.
     */
    public static final String formatNetworkInterfaceDescriptor(final NetworkInterface nif) {
        final StringBuilder builder = new StringBuilder("[");
        // Yields "[name,<addr1,addr2>]", or "[name,<>]" when the interface has no addresses.
        final Enumeration<InetAddress> addresses = nif.getInetAddresses();
        builder.append(nif.getName());
        builder.append(",<");
        while (addresses.hasMoreElements()) {
            builder.append(addresses.nextElement().toString());
            if (addresses.hasMoreElements()) {
                builder.append(",");
            }
        }
        builder.append(">");
        builder.append("]");
        return builder.toString();
    }

    private static final InetAddress getFirstInetAddressByType(final NetworkInterface networkInterface, final Class<? extends InetAddress> type) {
        final Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
        while (addressEnumeration.hasMoreElements()) {
            final InetAddress address = addressEnumeration.nextElement();
            // isAssignableFrom lets subclasses of the requested address type match as well.
            if (type.isAssignableFrom(address.getClass())) {
                return address;
            }
        }

        return null;
    }

    /**
     * Utility method to determine if the specified address is local, i.e., loopback or bound to one of the supported network interfaces.
     * 
     * @param addr
     *            The address to check
     * @return true if the address is local.
     */
    public static boolean isAddressLocal(final InetAddress addr) {
        // Wildcard and loopback addresses count as local without asking the OS about interfaces.
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }

        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (final SocketException e) {
            return false;
        }
    }

    /**
     * Return the IP for the local machine.
     * <p>
     * The following describes how the value is determined.
     * <ol>
     * <li>If a property named nv.overridelocalhost is specified then the IP bound to the host name specified in this property is used. If this
     * property name is defined but the hostname is not resolvable then the resolution falls through to the following steps.</li>
     * <li>Following this InetAddress.getLocalHost() is called to a get a hostname and resolve it.</li>
     * <li>Finally if the previous step results in a loopback address, or the resolution fails, a call to
     * {@link UtlNet#getFirstActiveNetworkInterface(boolean)} is done to see if alternative addresses bound to network interfaces can be used.
     * Notabley, this will strongly prefer external addresses to loopback addresses, it should therefore return a loopback address only if all
     * external addresses are down or if no external addresses exist.</li>
     * </ol>
     * </p>
     * 
     * @return the IP address for the local machine.
     * @throws UnknownHostException
     *             if THe resolution of the IP address failed. An exception stack trace will be included that contains details of why this failed.
     */
    public static final InetAddress getLocalHostInetAddress() throws UnknownHostException {
        if (localhostInetAddress == null) {
            // Throws the recorded failure; if it is null this becomes a throw of null, which the
            // JVM turns into a NullPointerException.
            throw unknownHostException;
        }

        return localhostInetAddress;
    }

    /**
     * @see UtlNet#getLocalHostName()
     * @return The resolved hostname or defaultValue if resolution failed.
     */
    public static final String getLocalHostNameForDisplay(final String defaultValue) {
        // Never throws, which makes it usable in log and banner text when resolution failed.
        return localhostName == null ? defaultValue : localhostName;
    }

    /**
     * Return the host name of the local machine.
     * 
     * @see UtlNet#getLocalHostInetAddress()
     * @return The resolved hostname.
     */
    public static final String getLocalHostName() throws UnknownHostException {
        if (localhostName == null) {
            throw unknownHostException;
        }
        return localhostName;
    }

    /**
     * @see UtlNet#getLocalHostAddress()
     */
    public static final String getLocalHostAddressForDisplay(final String defaultValue) {
        return localhostAddress == null ? defaultValue : localhostAddress;

    }

    /**
     * Return the host address of the local machine.
     * 
     * @see UtlNet#getLocalHostInetAddress()
     * @return The IP address of localhost
     */
    public static final String getLocalHostAddress() throws UnknownHostException {
        if (localhostAddress == null) {
            throw unknownHostException;
        }
        return localhostAddress;
    }
}
