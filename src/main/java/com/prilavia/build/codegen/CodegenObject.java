/*
 * Base class that builds each codegen object with the codegen package's shared config.
 */
package com.prilavia.build.codegen;

import com.prilavia.root.RootObject;

public class CodegenObject extends
        RootObject {

    public CodegenObject() {
        super(CodegenConfig.getConfig());
    }
}
