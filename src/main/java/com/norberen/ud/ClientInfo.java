/*
 * Holds one server's connection settings, which Gson fills by reflection from config.json, so each
 * private field name must match its JSON key exactly, as "UCMDBType" or "port". The login steps
 * then store the login request URL and CSRF value on the same instance, and later calls that get
 * this object read them from it.
 */
package com.norberen.ud;

/**
 * The CMS server that the client logs in to, as read from config.json. The login request URL and the CSRF
 * value are set while logging in.
 */
public class ClientInfo {

    private String protocol;
    private String host;
    /**
     * A port missing from the JSON is left at 0.
     */
    private int port;
    private String context;
    /**
     * Kept in the form "en_US"; LoginUtil turns it into "en-US" for the Accept-Language header.
     */
    private String language;
    private String UCMDBType;
    private String currentCustomerId;
    private String selectedCertAlias;
    private boolean needBaseEncoding;
    private String loginRequestURL;
    private String CSRFLoginValue;

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContext() {
        return context;
    }

    /**
     * A null or empty context means URLs have no context segment, as RequestUrlUtil builds them.
     */
    public boolean isContextExist() {
        return context != null && !context.isEmpty();
    }

    public String getLanguage() {
        return language;
    }

    public String getUCMDBType() {
        return UCMDBType;
    }

    public String getCurrentCustomerId() {
        return currentCustomerId;
    }

    public String getSelectedCertAlias() {
        return selectedCertAlias;
    }

    public boolean getNeedBaseEncoding() {
        return needBaseEncoding;
    }

    public String getLoginRequestURL() {
        return loginRequestURL;
    }

    public void setLoginRequestURL(String loginRequestURL) {
        this.loginRequestURL = loginRequestURL;
    }

    public String getCSRFLoginValue() {
        return CSRFLoginValue;
    }

    public void setCSRFLoginValue(String CSRFLoginValue) {
        this.CSRFLoginValue = CSRFLoginValue;
    }

    public String getClinetMetaData() {
        return String.format("%s://%s:%d%s, type %s, language %s", protocol, host, port,
                isContextExist() ? "/" + context : "", UCMDBType, language);
    }
}
