package com.prilavia.build.codegen;

import java.util.Map;

/**
 * An object that can be exported as a sorted map of plain values or nested maps.
 */
public interface CgMappable {

    /**
     * Values are plain values or nested maps, and the keys come back sorted.
     */
    Map<String, Object> toMap();
}
