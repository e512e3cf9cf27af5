package com.norberen.ud.authentication;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.security.CustomeException;

import java.io.IOException;

public interface LoginAuthentication {

    /**
     * Logs the user in to the client's server and returns the session's cookie string.
     */
    String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException;
}
