/*
 * Wraps one token string, set once at construction and read through getToken.
 */
package com.galsanix.sdk.domains.config;

public class MWToken {
    private final String token;

    public MWToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
