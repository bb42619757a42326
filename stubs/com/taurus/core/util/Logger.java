// Stand-in for the platform framework's logger (com.taurus.core.util), which no registry serves; it hands on
// to slf4j, so "{}" placeholders are formatted.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public class Logger {
    private final org.slf4j.Logger log;

    private Logger(Class<?> clazz) {
        log = LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable e) {
        log.error(e.getMessage(), e);
    }
}
