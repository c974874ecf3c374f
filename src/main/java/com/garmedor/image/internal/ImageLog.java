/*
 * Thin static wrappers that send error, warning and info messages to one shared slf4j logger, so
 * callers need no logger of their own.
 */
package com.garmedor.image.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging helpers that all write to the "com.garmedor.image" logger.
 */
public final class ImageLog {
    private static final Logger LOG = LoggerFactory.getLogger("com.garmedor.image");
    
    public static void error(final String text) {
        LOG.error(text);
    }
    
    public static void error(final String text, final Throwable t) {
        LOG.error(text, t);
    }

    public static void error(final Throwable t) {
        // The message is null, so only the throwable and its stack trace describe the entry.
        LOG.error(null, t);
    }
    
    public static void info(final String text) {
        LOG.info(text);
    }
    
    public static void warn(String message) {
        LOG.warn(message);
    }

    public static void warn(String message, Throwable t) {
        LOG.warn(message, t);
    }
}
