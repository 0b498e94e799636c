/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): only the members this library calls.
 */
package com.ai.ipu.basic.util;

public class IpuUtility {

    public static void error(String message) {
        throw new IpuException(message);
    }
}
