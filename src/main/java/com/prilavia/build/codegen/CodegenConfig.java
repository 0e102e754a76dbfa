/*
 * Gives codegen code the shared object config stored under PACKAGE_NAME: getConfig fetches it from
 * RootConfig and flushConfig discards it there.
 */
package com.prilavia.build.codegen;

import com.prilavia.root.RootConfig;

public abstract class CodegenConfig extends
        RootConfig {

    /**
     * Codegen configuration package name.
     */
    public final static String PACKAGE_NAME = "nv.codegen";
    
    public static ObjectConfig getConfig() {
        return RootConfig.getObjectConfig(PACKAGE_NAME);
    }
    
    public static void flushConfig() {
        RootConfig.flushObjectConfig(PACKAGE_NAME);
    }
}
