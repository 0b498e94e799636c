/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): the framework's exception.
 */
package com.ai.ipu.basic.util;

public class IpuException extends RuntimeException {

    public IpuException(String message) {
        super(message);
    }
}
