package com.obsatro.util.exceptions;

/**
 * Thrown when the external storage needed for a file is not mounted.
 */
public class ExternalStorageNotAvailableException extends RuntimeException {

    public ExternalStorageNotAvailableException(final String message) {
        super(message);
    }
}
