package org.drareza.curl.module.api.exception;

/**
 * Exception signalling an error
 *
 */
public class ErrorException extends Exception {

    /**
     * Creates a new {@link ErrorException}
     *
     * @param message
     *            The message
     */
    public ErrorException(final String message) {
        super(message);
    }

    /**
     * Creates a new {@link ErrorException}
     *
     * @param message
     *            The message
     * @param ex
     *            The root cause
     */
    public ErrorException(final String message, final Throwable ex) {
        // The cause is kept, so a stack trace shows it under "Caused by".
        super(message, ex);
    }
}
