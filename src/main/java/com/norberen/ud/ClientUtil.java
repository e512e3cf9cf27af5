package com.norberen.ud;

import com.norberen.ud.security.Cookie;

public class ClientUtil {

    /**
     * Reads the name and value of a Set-Cookie value such as "NAME=VALUE; Path=/; HttpOnly".
     */
    public static Cookie parseCookie(String cookieString) {
        String pair = cookieString.split(";", 2)[0];
        int equals = pair.indexOf('=');
        return new Cookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
    }
}
