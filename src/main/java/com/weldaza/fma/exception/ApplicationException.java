/*
 * A checked exception carrying a server-reported message, optionally wrapping a cause, that
 * callers must catch or declare.
 */
package com.weldaza.fma.exception;

/**
 * An API or business failure reported by a server (an error status or message), as opposed to a
 * transport failure.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 6123859207741520314L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
