/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): only the members this library calls.
 */
package com.ai.ipu.basic.log;

public interface ILogger {

    void debug(String msg);

    void error(String msg);
}
