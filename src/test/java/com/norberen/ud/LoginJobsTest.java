/*
 * Runs the login flow end to end over HTTP against two local servers that are started once for the
 * class and stopped after it. Each server test builds a ClientInfo from JSON aimed at that
 * server's port and logs in with LDAP id "1". It then checks what the cookie string opens: the
 * applet page's user, the applet parameters and their hand-off, the failed login page after a
 * wrong password, and, on the second server, parameters that only the redirect walk reaches. The
 * last two tests check URL and cookie rules without any request.
 */
package com.norberen.ud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;
import com.norberen.ud.util.WebEngineStateInstance;

import java.net.HttpCookie;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CmsServerStandIn;

class LoginJobsTest {

    private static CmsServerStandIn server;
    private static CmsServerStandIn opsBServer;

    /**
     * Both servers accept admin with the same password, which holds +, & and =, characters that
     * carry meaning in form and query encoding. The test of the second server's flag shows its
     * parameters lie behind redirects.
     */
    @BeforeAll
    static void startServers() throws Exception {
        server = new CmsServerStandIn(0, "admin", "pa+ss&w=rd", false);
        opsBServer = new CmsServerStandIn(0, "admin", "pa+ss&w=rd", true);
    }

    @AfterAll
    static void stopServers() {
        server.stop();
        opsBServer.stop();
    }

    /**
     * An empty context makes isContextExist false, so the URLs built from this ClientInfo have no
     * context segment.
     */
    private static ClientInfo client(CmsServerStandIn standIn, String context, String type) {
        return new Gson().fromJson(String.format("{\"protocol\":\"http\",\"host\":\"localhost\",\"port\":%d,\"context\":\"%s\","
                + "\"language\":\"en_US\",\"UCMDBType\":\"%s\",\"currentCustomerId\":\"1\"}", standIn.getPort(), context, type), ClientInfo.class);
    }

    private static String appletUrl(ClientInfo clientInfo) throws Exception {
        return RequestUrlUtil.getAppletUrlByEnv(clientInfo).toString();
    }

    @Test
    void classicLoginReturnsTheCookiesOfALoggedInSession() throws Exception {
        ClientInfo clientInfo = client(server, "", "CMS");
        String cookies = new CMSClassicAuthenticationImpl("1").loginAuthentication("admin", "pa+ss&w=rd", clientInfo);
        List<String> page = HttpUtil.sendRequest(new URL(appletUrl(clientInfo)), "GET", Map.of("Cookie", cookies), false, null)
                .get(Consts.HTML_STRING);
        assertEquals("admin", ConditionStrings.parseAppletHtml(page).getUserInfo());
    }

    @Test
    void appletParametersOfTheSessionAreHandedOn(@TempDir Path dataPath) throws Exception {
        ClientInfo clientInfo = client(server, "", "CMS");
        String cookies = new CMSClassicAuthenticationImpl("1").loginAuthentication("admin", "pa+ss&w=rd", clientInfo);
        Map<String, String> parameters = LoginUtil.getInstance().getParameters(cookies, appletUrl(clientInfo), clientInfo);
        assertEquals("admin", parameters.get("userName"));
        assertEquals("1", parameters.get("customerId"));
        // The sessionId parameter matches the JSESSIONID in the cookie string, which ties the
        // parameters to this login's session.
        assertTrue(cookies.contains("JSESSIONID=" + parameters.get("sessionId")));

        // programDataPath is static, so this temp folder stays in effect for tests that run later
        // in the same JVM.
        Consts.programDataPath = dataPath.toString();
        // The counter is a process-wide singleton, so the test checks for one more than before the
        // call rather than a fixed number.
        int launches = WebEngineStateInstance.getInstance().getLaunchAppletNumber();
        LoginUtil.getInstance().initApplet(parameters, clientInfo);
        // Gson reads the file back into a plain Map, and Map equality compares entries regardless
        // of map class.
        assertEquals(parameters, new Gson().fromJson(Files.readString(dataPath.resolve(Consts.PARAMETERS_FILE)), Map.class));
        assertEquals(launches + 1, WebEngineStateInstance.getInstance().getLaunchAppletNumber());
    }

    @Test
    void aWrongPasswordGivesNoParametersAndAFailedLoginPage() throws Exception {
        ClientInfo clientInfo = client(server, "", "CMS");
        String cookies = new CMSClassicAuthenticationImpl("1").loginAuthentication("admin", "wrong", clientInfo);
        // After a wrong password, the applet page has no parameters, and the login page fetched
        // with the same cookies shows the failure.
        assertTrue(LoginUtil.getInstance().getParameters(cookies, appletUrl(clientInfo), clientInfo).isEmpty());
        List<String> page = HttpUtil.sendRequest(new URL(RequestUrlUtil.getLoginUrl(clientInfo)), "GET", Map.of("Cookie", cookies), false, null)
                .get(Consts.HTML_STRING);
        assertEquals(LoginStates.STATE_LOGIN_FAILS, ConditionStrings.parseHtml(page).getStates());
    }

    @Test
    void opsBParametersLieBehindTheSignOnRedirects() throws Exception {
        ClientInfo clientInfo = client(opsBServer, "cms", "OpsB");
        String cookies = new CMSClassicAuthenticationImpl("1").loginAuthentication("admin", "pa+ss&w=rd", clientInfo);
        LoginUtil loginUtil = LoginUtil.getInstance();
        // getParameters doesn't follow redirects, so on this server it finds nothing, while the
        // redirect walk reaches the page with userName.
        assertTrue(loginUtil.getParameters(cookies, appletUrl(clientInfo), clientInfo).isEmpty());
        assertEquals("admin", loginUtil.fetchComplexRedirectParams(cookies, appletUrl(clientInfo), clientInfo).get("userName"));
    }

    @Test
    void loginSucceedsOnlyWhenTheAppletPageHasLoaded() throws Exception {
        ClientInfo clientInfo = client(server, "cms", "CMS");
        String appletUrl = appletUrl(clientInfo);
        // The query is cut off before comparing. The login URL doesn't match, and a load that is
        // still RUNNING doesn't count.
        assertTrue(RequestUrlUtil.isLoginSuccessfully(clientInfo, appletUrl, Worker.State.SUCCEEDED));
        assertTrue(RequestUrlUtil.isLoginSuccessfully(clientInfo, appletUrl + "?a=b", Worker.State.SUCCEEDED));
        assertFalse(RequestUrlUtil.isLoginSuccessfully(clientInfo, RequestUrlUtil.getLoginUrl(clientInfo), Worker.State.SUCCEEDED));
        assertFalse(RequestUrlUtil.isLoginSuccessfully(clientInfo, appletUrl, Worker.State.RUNNING));
    }

    @Test
    void uselessCookies() {
        // Only the host is set; isUselessCookie reads nothing else from the ClientInfo.
        ClientInfo clientInfo = new Gson().fromJson("{\"host\":\"cms.example.com\"}", ClientInfo.class);
        HttpCookie cookie = new HttpCookie("JSESSIONID", "1");
        cookie.setDomain("cms.example.com");
        assertFalse(RequestUrlUtil.isUselessCookie(cookie, clientInfo));
        // The leading dot is stripped, and "cms.example.com" ends with ".example.com".
        cookie.setDomain(".example.com");
        assertFalse(RequestUrlUtil.isUselessCookie(cookie, clientInfo));
        cookie.setDomain("other.com");
        assertTrue(RequestUrlUtil.isUselessCookie(cookie, clientInfo));
        // "ample.com" is a suffix of the host but not at a dot boundary, since the host doesn't
        // end with ".ample.com".
        cookie.setDomain("ample.com");
        assertTrue(RequestUrlUtil.isUselessCookie(cookie, clientInfo));
        // An empty value is useless whatever the domain.
        HttpCookie empty = new HttpCookie("JSESSIONID", "");
        empty.setDomain("cms.example.com");
        assertTrue(RequestUrlUtil.isUselessCookie(empty, clientInfo));
    }
}
