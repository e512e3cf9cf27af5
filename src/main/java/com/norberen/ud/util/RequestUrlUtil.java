package com.norberen.ud.util;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.concurrent.Worker;

public class RequestUrlUtil {

    public static final boolean isMacOS = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    private static final String APPLET_PATH = "/ucmdb-ui/applet/applet.jsp";

    public static String getLoginUrl(ClientInfo clientInfo) throws MalformedURLException {
        URL url;
        if (clientInfo.isContextExist()) {
            url = new URL(String.format(CMSClassicAuthenticationImpl.UCMDB_LOGIN_PAGE_URL_TPL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.getContext()));
        } else {
            url = new URL(String.format(CMSClassicAuthenticationImpl.UCMDB_LOGIN_PAGE_URL_TPL_WITHOUT_CONTEXT, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort()));
        }
        return url.toString();
    }

    /**
     * The applet page that the login request forwards to.
     */
    public static URL getAppletUrlByEnv(ClientInfo clientInfo) throws MalformedURLException {
        String context = clientInfo.isContextExist() ? "/" + clientInfo.getContext() : "";
        return new URL(clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), context + APPLET_PATH);
    }

    /**
     * The login has succeeded when the applet page, its query aside, has loaded.
     */
    public static boolean isLoginSuccessfully(ClientInfo clientInfo, String url, Worker.State state) throws IOException {
        return state == Worker.State.SUCCEEDED && url.split("\\?", 2)[0].equals(getAppletUrlByEnv(clientInfo).toString());
    }

    public static CookieManager getCookieManagerViaEnv(ClientInfo clientInfo) {
        return new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * A cookie is of no use for the client's server when it has no value, or when its domain doesn't
     * domain-match the server's host.
     */
    public static boolean isUselessCookie(HttpCookie cookie, ClientInfo clientInfo) {
        if (cookie.getValue() == null || cookie.getValue().isEmpty()) {
            return true;
        }
        String host = clientInfo.getHost().toLowerCase();
        String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase().replaceFirst("^\\.", "");
        return !host.equals(domain) && !host.endsWith("." + domain);
    }

    /**
     * Tells the server that its splash screen was shown, the way a classic login's cookie string ends.
     */
    public static String dealWithEnvIssues(String cookies) {
        return cookies + "customSplashScreenDisplayed=true";
    }
}
