package com.norberen.ud.util;

import com.norberen.ud.ClientInfo;

/**
 * The state of the login window that the client's parts share: the selected server, whether the web view
 * is shown, and how often the applet was launched.
 */
public class WebEngineStateInstance {

    private static final WebEngineStateInstance instance = new WebEngineStateInstance();

    private ClientInfo selectedClientInfo;
    private boolean webViewDisplayed;
    private int launchAppletNumber;

    public static WebEngineStateInstance getInstance() {
        return instance;
    }

    public ClientInfo getSelectedClientInfo() {
        return selectedClientInfo;
    }

    public void setSelectedClientInfo(ClientInfo selectedClientInfo) {
        this.selectedClientInfo = selectedClientInfo;
    }

    public void setWebViewDisplayed(boolean webViewDisplayed) {
        this.webViewDisplayed = webViewDisplayed;
    }

    public int getLaunchAppletNumber() {
        return launchAppletNumber;
    }

    public void increaseLaunchAppletNumber() {
        launchAppletNumber++;
    }
}
