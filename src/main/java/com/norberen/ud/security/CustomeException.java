/*
 * A checked exception carrying only a message, which loginAuthentication may throw.
 */
package com.norberen.ud.security;

public class CustomeException extends Exception {
    private static final long serialVersionUID = 1L;

    public CustomeException(String message) {
        super(message);
    }
}
