package com.prilavia.build.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.prilavia.root.RootConfig.ObjectConfig;

public class CodegenConfigTest {

	@Test
	public void objectsShareTheCodegenNamespaceUntilFlushed() {
		ObjectConfig config = CodegenConfig.getConfig();
		assertEquals("nv.codegen", config.getNamespace());
		assertSame(config, new CodegenObject().getConfig());
		CodegenConfig.flushConfig();
		assertNotSame(config, CodegenConfig.getConfig());
		assertSame(CodegenConfig.getConfig(), new CodegenObject().getConfig());
	}
}
