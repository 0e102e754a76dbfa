package com.prilavia.util;

import java.util.StringTokenizer;

/**
 * This class implements a simple encode/decode mechanism to support packing
 * multiple address components into a single integer.
 *
 */
public final class UtlFabricAddress
{
	/**
	 * Create an encoded integer from the input address components.
	 * 
	 * @param routerL2Addr L2 router address (bits beyond 0x3FF are dropped).
	 * @param routerL1Addr L1 router address (not masked, expected to be at most 0xFF).
	 * @param clientAddr Client address (bits beyond 0x3FFF are dropped).
	 * 
	 * @return The encoded address.
	 */
	public static int create(
		short routerL2Addr,
		short routerL1Addr,
		short clientAddr
		)
	{
		// Layout: 10 bits L2 (22-31), 8 bits L1 (14-21), 14 bits client (0-13). L1 is not masked,
		// so values above 0xFF or negative would spill into L2. Example: 1.2.3 gives 0x00408003.
		return ((routerL2Addr & 0x3FF) << 22)
				| (routerL1Addr << 14)
				| (clientAddr & 0x3FFF);
		}

	/**
	 * Extracts L2 router address component from the encoded representation.
	 * 
	 * @param addr The encoded address.
	 * 
	 * @return L2 router address component value.
	 */
	public static short extractRouterL2(int addr)
	{
		// Unsigned shift keeps L2 non-negative, at most 1023.
		return (short) (((addr & 0xFFC00000) >>> 22));
	}

	/**
	 * Extracts L1 router address component from the encoded representation.
	 * 
	 * @param addr The encoded address.
	 * 
	 * @return L1 router address component value.
	 */
	public static short extractRouterL1(int addr)
	{
		return (short) (((addr & 0x003FC000) >>> 14));
	}

	/**
	 * Extracts the router part of the encoded representation.
	 * 
	 * @param addr The encoded representation.
	 * 
	 * @return The encoded address with the client component cleared.
	 */
	public static int extractRouter(int addr)
	{
		return create(extractRouterL2(addr),extractRouterL1(addr),(short)0);
	}

	/**
	 * Extracts client address component from the encoded representation.
	 * 
	 * @param addr The encoded address.
	 * 
	 * @return Client address component value.
	 */
	public static short extractClient(int addr)
	{
		return (short) ((addr & 0x00003FFF));
	}

	/**
	 * Validates a L2 router address against range constraints.
	 * 
	 * @param routerL2Addr L2 router address to validate.
	 */
	public static void validateRouterL2(short routerL2Addr)
	{
		// Ranges come from extracting all ones: L2 1 to 1023, L1 0 to 255, client 0 to 16383.
		short maxRouterL2Addr = extractRouterL2(0xFFFFFFFF);
		short minRouterL2Addr = 1;

		if(routerL2Addr < minRouterL2Addr || routerL2Addr > maxRouterL2Addr) {
			throw new IllegalArgumentException("Router L2 address out of range <min=" + minRouterL2Addr + " max=" + maxRouterL2Addr+" parsed="+routerL2Addr+">");
		}
	}

	/**
	 * Validates a L1 router address against range constraints.
	 * 
	 * @param routerL1Addr L1 router address to validate.
	 */
	public static void validateRouterL1(short routerL1Addr)
	{
		short maxRouterL1Addr = extractRouterL1(0xFFFFFFFF);
		short minRouterL1Addr = 0;

		if(routerL1Addr < minRouterL1Addr || routerL1Addr > maxRouterL1Addr) {
			throw new IllegalArgumentException("Router L1 address out of range <min=" + minRouterL1Addr + " max=" + maxRouterL1Addr+" parsed="+routerL1Addr+">");
		}
	}

	/**
	 * Validates a client address against range constraints.
	 * 
	 * @param clientAddr Client address to validate.
	 */
	public static void validateClient(short clientAddr)
	{
		short maxClientAddr = extractClient(0xFFFFFFFF);
		short minClientAddr = 0;

		if(clientAddr < minClientAddr || clientAddr > maxClientAddr) {
			throw new IllegalArgumentException("Client address out of range <min=" + minClientAddr + " max=" + maxClientAddr+" parsed="+clientAddr+">");
		}
	}

	/**
	 * Method to render the provided encoded address to a standard (dot-separated) component string.
	 * 
	 * @param addr The encoded address to render.
	 * 
	 * @return A standard representation of the address.
	 */
	public static String toString(int addr)
	{
		return String.valueOf(extractRouterL2(addr)) + "." + String.valueOf(extractRouterL1(addr)) + "."
				+ String.valueOf(extractClient(addr));
	}

	/**
	 * Converts a standard (dot-separated) address to the encoded representation.
	 * 
	 * @param str The standard address.
	 * 
	 * @return The encoded representation.
	 */
	public static int fromString(String str)
	{
		StringTokenizer tokenizer = new StringTokenizer(str, ".");

		short routerL2Addr = 0;
		short routerL1Addr = 0;
		short clientAddr = 0;
		try {
			// Missing trailing components stay 0, so "5" encodes as 5.0.0; extra tokens are
			// ignored.
			if(tokenizer.hasMoreTokens()) {
				routerL2Addr = Short.parseShort(tokenizer.nextToken());
				validateRouterL2(routerL2Addr);
			}
			
			if(tokenizer.hasMoreTokens()) {
				routerL1Addr = Short.parseShort(tokenizer.nextToken());
				validateRouterL1(routerL1Addr);
			}
			
			if(tokenizer.hasMoreTokens()) {
				clientAddr = Short.parseShort(tokenizer.nextToken());
				validateClient(clientAddr);
			}
		}
		catch (Exception err) {
			// The message of any parse or range failure is kept but its type and cause are
			// dropped.
			throw new RuntimeException(err.getMessage());
		}
		return create(routerL2Addr,routerL1Addr,clientAddr);
	}

	/**
	 * Method to determine whether a resource is targeting a specific router component.
	 * 
	 * @param destL1Addr Destination l1 address (extracted from resource)
	 * @param destL2Addr Destination l2 address (extracted from resource)
	 * @param routerL1Addr Router l1 address
	 * @param routerL2Addr Router l2 address
	 *
	 * @return true if the resource is targeting the router, false otherwise.
	 */
	public static boolean isTargetingRouter(
		short destL1Addr,
		short destL2Addr,
		short routerL1Addr,
		short routerL2Addr
		)
	{
		// A zero component in the destination acts as a wildcard matching any router at that
		// level.
		return (destL2Addr == 0 || destL2Addr == routerL2Addr) &&
			   (destL1Addr == 0 || destL1Addr == routerL1Addr);
	}
}
