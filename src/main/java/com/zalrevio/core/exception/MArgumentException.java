package com.zalrevio.core.exception;

/**
 * Thrown by a plug-in for arguments it cannot use; MCordovaPlugin answers it as an error.
 */
public class MArgumentException extends Exception {
    public MArgumentException(String message) {
        super(message);
    }
}
