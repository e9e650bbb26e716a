/*
 * Unchecked exception whose fixed message says the SDK is not initialized or there is no token;
 * callers need not declare it.
 */
package com.galsanix.sdk.exceptions;

public class MWNoTokenException extends RuntimeException {
    private static final String MESSAGE =
            "Your SDK is not initialized or there is no token.";

    public MWNoTokenException () {
        super(MESSAGE);
    }
}
