/*
 * Holds the immutable name and value of one cookie, as ClientUtil.parseCookie reads them from
 * Set-Cookie.
 */
package com.norberen.ud.security;

public class Cookie {

    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
