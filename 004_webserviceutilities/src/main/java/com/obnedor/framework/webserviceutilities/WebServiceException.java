/*
 * A checked exception, so callers must catch or declare it; the two-argument form keeps the
 * underlying cause.
 */
package com.obnedor.framework.webserviceutilities;

/**
 * A web service could not be found or reached.
 */
public class WebServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public WebServiceException(String message) {
        super(message);
    }

    public WebServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
