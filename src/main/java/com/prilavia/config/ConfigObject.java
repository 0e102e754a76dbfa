package com.prilavia.config;

import com.prilavia.trace.Tracer;

/**
 * {@link ConfigObject} is the base of the config classes: it gives them the tracer they log through.
 */
public class ConfigObject {
	protected final Tracer tracer;

	protected ConfigObject() {
		// Every config object logs through the one tracer named "nv.config".
		this.tracer = Tracer.get("nv.config");
	}
}
