/*
 * Checks that CodegenConfig.getConfig returns one ObjectConfig, distinct from IOConfig's, until
 * flushConfig makes the next call build a new one.
 */
package com.prilavia.build.codegen;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.prilavia.io.IOConfig;
import com.prilavia.root.RootConfig.ObjectConfig;

public class CodegenConfigTest {

	@Test
	public void givesOneCodegenConfigUntilFlushed() {
		ObjectConfig config = CodegenConfig.getConfig();
		assertSame(config, CodegenConfig.getConfig());
		assertNotSame(config, IOConfig.getConfig());
		CodegenConfig.flushConfig();
		assertNotSame(config, CodegenConfig.getConfig());
	}
}
