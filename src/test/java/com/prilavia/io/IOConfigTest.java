package com.prilavia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.prilavia.root.RootConfig;

public class IOConfigTest {
	@Test
	public void givesOneNvIoConfigUntilFlushed() {
		final RootConfig.ObjectConfig config = IOConfig.getConfig();
		assertEquals("nv.io", config.getNamespace());
		assertSame(config, IOConfig.getConfig());
		IOConfig.flushConfig();
		final RootConfig.ObjectConfig fresh = IOConfig.getConfig();
		assertNotSame(config, fresh);
		assertEquals(IOConfig.PACKAGE_NAME, fresh.getNamespace());
	}
}
