package org.drareza.curl.module.api.exception;

/**
 * Exception signalling a warning
 */
public class WarningException extends Exception {

    /**
     * Creates a new {@link WarningException}
     *
     * @param message
     *            The message
     */
    public WarningException(final String message) {
        super(message);
    }

    /**
     * Creates a new {@link WarningException}
     *
     * @param message
     *            The message
     * @param ex
     *            The root cause
     */
    public WarningException(final String message, final Throwable ex) {
        // This is a separate checked type, so callers can catch warnings apart from errors; the
        // cause is kept.
        super(message, ex);
    }
}
