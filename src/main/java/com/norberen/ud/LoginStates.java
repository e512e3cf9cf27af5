package com.norberen.ud;

/**
 * The states that ConditionStrings reads from a server page. Some carry the message that the page showed.
 */
public enum LoginStates {
    STATE_SUCCESS,
    STATE_MASTER_KEY_NOT_SET,
    STATE_CHANGE_PASS,
    STATE_LICENSE_ERROR,
    STATE_LICENSE_EXPIRED,
    STATE_LOGIN_RESTRICTED_BY_LICENSES,
    STATE_OUT_OF_COMPLIANCE,
    STATE_LICENSE_WARNING,
    STATE_SYSTEMNOTREADY,
    STATE_UI_SERVER_NOT_STARTED,
    STATE_LOGIN_FAILS,
    STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS,
    STATE_NOT_AUTHORIZED_TO_INTERFACE,
    STATE_NOT_AUTHORIZED_TO_ANY_MODULES,
    STATE_LOCKED;

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
