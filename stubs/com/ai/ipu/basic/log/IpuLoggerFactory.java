/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): hands the logging on to slf4j.
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String msg) {
                logger.debug(msg);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }
        };
    }
}
