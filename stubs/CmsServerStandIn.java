/*
 * Stand-in of the CMS server, for runs and tests of the client: the real server can't be had here.
 * It keeps real sessions: a login page with a fresh CSRF token, a login request that checks the token, the user
 * and the password of its form body, and an applet page with the session's parameters for a logged-in session
 * only. In OpsB mode the applet page first sends the browser through a sign-on path that sets a cookie, which it
 * then asks for.
 *
 * Run: java stubs/CmsServerStandIn.java [port] [user] [password] [OpsB]   (defaults: 8080 admin admin OpsB off)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmsServerStandIn {

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String SIGN_ON_COOKIE = "SSO_TOKEN";

    private static class Session {
        final String id = randomToken();
        String csrfToken;
        String user;
        String customerId;
        String failure;
        String signOnToken;
    }

    private static final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer server;
    private final String user;
    private final String password;
    private final boolean opsB;

    public CmsServerStandIn(int port, String user, String password, boolean opsB) throws IOException {
        this.user = user;
        this.password = password;
        this.opsB = opsB;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CmsServerStandIn standIn = new CmsServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin",
                args.length > 3 && args[3].equals("OpsB"));
        System.out.println("CMS server stand-in at http://localhost:" + standIn.getPort() + "/ucmdb-ui/login_page.jsp");
    }

    private static String randomToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = path.contains("/ucmdb-ui/") ? path.substring(0, path.indexOf("/ucmdb-ui/")) + "/ucmdb-ui" : "/ucmdb-ui";
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            read(header, ";", cookies);
        }
        Map<String, String> parameters = new HashMap<>();
        read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", parameters);
        boolean loginRequest = path.matches(".*/ucmdb-ui/cms/loginRequest\\.action;?");
        Session session = sessions.get(cookies.get(SESSION_COOKIE));
        if (session == null) {
            session = new Session();
            // Only the login page and the login request open a session: another page leaves the cookies as they are
            if (path.endsWith("/ucmdb-ui/login_page.jsp") || loginRequest) {
                sessions.put(session.id, session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly");
            }
        }
        String appletPath = prefix + "/applet/applet.jsp";
        if (loginRequest) {
            if (session.csrfToken != null && session.csrfToken.equals(parameters.get("CSRF-Login"))
                    && user.equals(parameters.get("userName")) && password.equals(parameters.get("password"))) {
                session.user = user;
                session.customerId = parameters.get("customerID");
                session.failure = null;
                redirect(exchange, appletPath);
            } else {
                session.failure = "Authentication failed.";
                send(exchange, 200, loginPage(session, prefix));
            }
        } else if (path.endsWith("/ucmdb-ui/sso/signon")) {
            session.signOnToken = randomToken();
            exchange.getResponseHeaders().add("Set-Cookie", SIGN_ON_COOKIE + "=" + session.signOnToken + "; Path=/");
            redirect(exchange, appletPath);
        } else if (path.endsWith("/ucmdb-ui/applet/applet.jsp") && session.user != null) {
            if (!opsB || session.signOnToken != null && session.signOnToken.equals(cookies.get(SIGN_ON_COOKIE))) {
                String serverUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix;
                send(exchange, 200, appletPage(session, serverUrl));
            } else {
                redirect(exchange, prefix + "/sso/signon");
            }
        } else if (path.endsWith("/ucmdb-ui/login_page.jsp") || path.endsWith("/ucmdb-ui/applet/applet.jsp")) {
            send(exchange, 200, loginPage(session, prefix));
        } else {
            send(exchange, 404, "<html><body>Not found</body></html>");
        }
    }

    private static void read(String pairs, String separator, Map<String, String> into) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split(separator)) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(URLDecoder.decode(pair.substring(0, equals).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1).trim(), StandardCharsets.UTF_8));
            }
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String loginPage(Session session, String prefix) {
        session.csrfToken = randomToken();
        String failure = session.failure == null ? "" : "<p class=\"error\">" + session.failure + "</p>\n"
                + "<script>var errorLength = \"" + session.failure + "\".length;</script>\n";
        return "<html>\n<head><title>Log In - CMS</title></head>\n<body>\n" + failure
                + "<form method=\"post\" action=\"" + prefix + "/cms/loginRequest.action\">\n"
                + "<input type=\"text\" name=\"userName\" autofocus>\n"
                + "<input type=\"password\" name=\"password\">\n"
                + "<input type=\"hidden\" name=\"CSRF-Login\" value=\"" + session.csrfToken + "\">\n"
                + "<input type=\"hidden\" name=\"isEncoded\" value=\"false\">\n"
                + "<input type=\"hidden\" name=\"forwardURL\" value=\"/applet/applet.jsp\">\n"
                + "<select name=\"customerID\">\n<option id=\"customer1\"\nselected\nvalue=1>\nDefault Client\n</option>\n</select>\n"
                + "<select name=\"ldapServerName\">\n<option id=\"ldapServer1\"\nvalue=\"Internal\">Internal</option>\n</select>\n"
                + "<input type=\"submit\" value=\"Log In\">\n</form>\n</body>\n</html>\n";
    }

    private String appletPage(Session session, String serverUrl) {
        return "<html>\n<head><title>CMS</title></head>\n<body>\n<table>\n<tr>\n<td class=\"logo\">\n"
                + "<span class=\"product\">CMS Server Stand-in</span>\n</td>\n"
                + "<td class=\"user_customer\">\n" + session.user + "\n<br/>\nCustomer " + session.customerId + "\n</td>\n"
                + "</tr>\n</table>\n<div>License status:\n<span class=\"license\">Well</span></div>\n"
                + "<applet code=\"Applet.class\" width=\"1\" height=\"1\">\n"
                + "<param name=\"sessionId\" value=\"" + session.id + "\">\n"
                + "<param name=\"userName\" value=\"" + session.user + "\">\n"
                + "<param name=\"customerId\" value=\"" + session.customerId + "\">\n"
                + "<param name=\"serverUrl\" value=\"" + serverUrl + "\">\n"
                + "</applet>\n</body>\n</html>\n";
    }
}
