/*
 * Logs in to a UCMDB UI server with a form post and returns the session cookies as one Cookie
 * header string. loginAuthentication first GETs the login page, from which parseLoginPage stores
 * the login endpoint and the CSRF-Login value on the ClientInfo, then POSTs the credentials form
 * to that endpoint. Cookies from both responses are merged by addCookies into the instance's
 * name-keyed map. getCookiesString turns that map back into a header for the POST and for the
 * result.
 */
package com.norberen.ud.authentication;

import com.norberen.ud.ClientInfo;
import com.norberen.ud.ClientUtil;
import com.norberen.ud.Consts;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.security.Cookie;
import com.norberen.ud.security.CustomeException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMSClassicAuthenticationImpl implements LoginAuthentication {

    /**
     * Login page address, filled with protocol, host, port and, when the client has one, the
     * context path.
     */
    public static final String UCMDB_LOGIN_PAGE_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/ucmdb-ui/login_page.jsp";
    public static final String UCMDB_LOGIN_PAGE_URL_TPL = "%s://%s:%d/%s/ucmdb-ui/login_page.jsp";

    private static final String UCMDB_LOGIN_URL_TPL_WITHOUT_CONTEXT = "%s://%s:%d/%s;";
    private static final String UCMDB_LOGIN_URL_TPL = "%s://%s:%d/%s/%s;";
    // The login form's fields go in the POST body, so the credentials stay out of the URL
    private static final String UCMDB_LOGIN_FORM_TPL = "customerID=%s&isEncoded=false&userName=%s&password=%s&ldapServerName=%s&forwardURL=/applet/applet.jsp%s";
    private String authenticationFailedMessage = "Authentication failed";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    private String LDAPServerID;
    /**
     * Cookies by name, so a later cookie of the same name replaces an earlier one; the map belongs
     * to the instance and keeps its entries across calls to loginAuthentication.
     */
    private Map<String, Cookie> cookieList = new HashMap<>();

    public CMSClassicAuthenticationImpl(String ldapServerID) {
        LDAPServerID = ldapServerID;
    }

    @Override
    public String loginAuthentication(String userName, String password, ClientInfo clientInfo) throws IOException, CustomeException {
        URL url;
        Map<String, List<String>> results;
        Map<String, String> requestPropertys = new HashMap<>();

        try {
            if (clientInfo.isContextExist()) {
                url = new URL(String.format(UCMDB_LOGIN_PAGE_URL_TPL, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort(), clientInfo.getContext()));
            } else {
                url = new URL(String.format(UCMDB_LOGIN_PAGE_URL_TPL_WITHOUT_CONTEXT, clientInfo.getProtocol(), clientInfo.getHost(), clientInfo.getPort()));
            }

            // The GET carries these two fixed cookies and no others.
            requestPropertys.put("Cookie", "forwarURlForSplashScreen=/ucmdb-ui/login_page.jsp?null; customSplashScreenDisplayed=true");
            results = HttpUtil.sendRequest(url, "GET", requestPropertys, false, null);
            // Must run before the POST is built: the login URL and the CSRF-Login form field read
            // the values this stores on clientInfo.
            parseLoginPage(clientInfo, results.get(Consts.HTML_STRING));
            addCookies(results.get(Consts.COOKIES));

            // Start username & password authentication
            if (clientInfo.getContext() != null && !clientInfo.getContext().equals("")) {
                url = new URL(String.format(UCMDB_LOGIN_URL_TPL,
                        clientInfo.getProtocol(),
                        clientInfo.getHost(),
                        clientInfo.getPort(),
                        clientInfo.getContext(),
                        clientInfo.getLoginRequestURL()
                ));
            } else {
                url = new URL(String.format(UCMDB_LOGIN_URL_TPL_WITHOUT_CONTEXT,
                        clientInfo.getProtocol(),
                        clientInfo.getHost(),
                        clientInfo.getPort(),
                        clientInfo.getLoginRequestURL()));
            }
            // The user name is URL-encoded with spaces as %20 ("a b" gives a%20b). The password is
            // Base64-encoded first when required and keeps URLEncoder's own form, so a Base64
            // "cHc=" is sent as cHc%3D.
            String form = String.format(UCMDB_LOGIN_FORM_TPL,
                    clientInfo.getCurrentCustomerId(),
                    URLEncoder.encode(userName, "utf-8").replaceAll("\\+", "%20"),
                    URLEncoder.encode(encodePassword(clientInfo, password), "utf-8"),
                    LDAPServerID,
                    clientInfo.getCSRFLoginValue() == null ? "" : "&CSRF-Login=" + clientInfo.getCSRFLoginValue());

            // The GET headers are dropped, and the POST sends the cookies gathered so far; a
            // language of en_US is sent as Accept-Language en-US.
            requestPropertys.clear();
            requestPropertys.put("Accept", "application/json, text/plain, */*");
            requestPropertys.put("Content-Type", "application/x-www-form-urlencoded");
            requestPropertys.put("Cookie", getCookiesString());
            requestPropertys.put(ACCEPT_LANGUAGE, clientInfo.getLanguage().replace("_", "-"));

            results = HttpUtil.sendRequest(url, "POST", requestPropertys, true, form);
            addCookies(results.get(Consts.COOKIES));
            // The stored cookies end in ';', so the fixed cookie is appended directly, e.g.
            // JSESSIONID=x;customSplashScreenDisplayed=true, or the fixed cookie alone when none
            // was stored.
            return getCookiesString() + "customSplashScreenDisplayed=true";
        } catch (IOException e) {
            // Any IOException from either request or from building a URL surfaces as a
            // CustomeException carrying only the fixed message.
            throw new CustomeException(authenticationFailedMessage);
        }
    }

    /**
     * Base64 uses the platform default charset for the password bytes; otherwise the password
     * passes through unchanged.
     */
    private String encodePassword(ClientInfo clientInfo, String password) {
        String result;
        if (clientInfo.getNeedBaseEncoding()) {
            result = Base64.getEncoder().encodeToString(password.getBytes());
        } else {
            result = password;
        }
        return result;
    }

    /**
     * Joins every stored cookie as name=value; in the HashMap's iteration order, so the order
     * between cookies is not fixed; an empty map gives "".
     */
    private String getCookiesString() {
        String result = "";
        Iterator<Map.Entry<String, Cookie>> entry = cookieList.entrySet().iterator();
        while (entry.hasNext()) {
            Map.Entry<String, Cookie> item = entry.next();
            result = result + item.getValue().getName() + "=" + item.getValue().getValue() + ";";
        }
        return result;
    }

    /**
     * The list is reversed before insertion, so when one name appears twice the earlier entry is
     * written last and wins: ["a=1", "a=2"] stores a=1. Working on a copy leaves the caller's list
     * unchanged.
     */
    private void addCookies(List<String> cookies) {
        List<String> arrayList = new ArrayList<>(cookies);
        Collections.reverse(arrayList);
        for (String cookieString : arrayList) {
            Cookie cookie = ClientUtil.parseCookie(cookieString);
            cookieList.put(cookie.getName(), cookie);
        }
    }

    /**
     * Every line is checked, so the last line that names an endpoint decides it, and within one
     * line loginRequest.action is preferred over loginRequest.do. If no line matches, clientInfo
     * keeps its earlier login endpoint.
     */
    private void parseLoginPage(ClientInfo clientInfo, List<String> loginPageHtmlStrings) throws IOException {
        for (String line : loginPageHtmlStrings) {
            parseCSRFLoginValue(clientInfo, line);
            // Pick the login request endpoint the page refers to
            if (line.contains("loginRequest.action")) {
                clientInfo.setLoginRequestURL("ucmdb-ui/cms/loginRequest.action");
                continue;
            }
            if (line.contains("loginRequest.do")) {
                clientInfo.setLoginRequestURL("ucmdb-ui/cms/loginRequest.do");
            }
        }
    }

    /**
     * Takes the first value="..." on a line that names the CSRF-Login field; the lazy \S*? stops
     * at the first quote, and a later matching line overwrites an earlier value.
     */
    private void parseCSRFLoginValue(ClientInfo clientInfo, String line) {
        if (line.contains("name=\"CSRF-Login\"")) {
            Pattern pattern = Pattern.compile("value=\"(\\S*?)\"");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                clientInfo.setCSRFLoginValue(matcher.group(1));
            }
        }
    }
}
