/*
 * Wraps a java.util.logging logger named after the owner class. It maps debug, info, warn and
 * error onto FINE, INFO, WARNING and SEVERE. Each getLogger call makes a new wrapper, but the
 * underlying logger is shared by name.
 */
package com.intuit.dms.framework.logging;

import java.util.logging.Level;

/**
 * Framework logger of the client modules. Each call is handed on to java.util.logging under the
 * name of the class that asked for the logger.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    private Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(java.util.logging.Logger.getLogger(owner.getName()));
    }

    public void debug(String message) {
        // Under the default java.util.logging level of INFO, these messages are dropped unless the
        // configuration lowers it.
        delegate.log(Level.FINE, message);
    }

    public void info(String message) {
        delegate.log(Level.INFO, message);
    }

    public void warn(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void error(String message) {
        delegate.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable err) {
        delegate.log(Level.SEVERE, message, err);
    }
}
