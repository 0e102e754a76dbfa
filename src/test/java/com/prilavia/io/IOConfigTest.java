/*
 * Checks that IOConfig.getConfig returns one ObjectConfig, distinct from CodegenConfig's, until
 * flushConfig makes the next call build a new one.
 */
package com.prilavia.io;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.prilavia.build.codegen.CodegenConfig;
import com.prilavia.root.RootConfig;

public class IOConfigTest {
	@Test
	public void givesOneNvIoConfigUntilFlushed() {
		final RootConfig.ObjectConfig config = IOConfig.getConfig();
		assertSame(config, IOConfig.getConfig());
		assertNotSame(config, CodegenConfig.getConfig());
		IOConfig.flushConfig();
		assertNotSame(config, IOConfig.getConfig());
	}
}
