/*
 * The calls that the client's screens make, in their order, against the server of config.json in the working
 * folder: the login page's state, customers and LDAP servers; the classic login; the applet page's info; the
 * applet parameters, handed on to parameters.json. Arguments: user name and password.
 */
package example;

import com.google.gson.Gson;
import com.norberen.ud.ClientInfo;
import com.norberen.ud.ConditionStrings;
import com.norberen.ud.Consts;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.LoginStates;
import com.norberen.ud.ParseResult;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;

import java.io.FileReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class LoginExample {

    public static void main(String[] args) throws Exception {
        // Set before anything reads it: initApplet writes parameters.json under this folder.
        // config.json is opened by its relative name, which also resolves against the working
        // folder.
        Consts.programDataPath = System.getProperty("user.dir");
        ClientInfo clientInfo;
        try (FileReader reader = new FileReader(Consts.CONFIG_FILE, StandardCharsets.UTF_8)) {
            // Gson fills the fields by their JSON names. Keys that are absent stay null, 0 or
            // false. The login itself sets the request URL and the CSRF value on this same object
            // later.
            clientInfo = new Gson().fromJson(reader, ClientInfo.class);
        }
        // A bare GET with no cookies that doesn't follow redirects. Only the body lines are kept,
        // and they are read even when the status is 400 or higher.
        List<String> loginPage = HttpUtil.sendRequest(new URL(RequestUrlUtil.getLoginUrl(clientInfo)), "GET", Map.of(), false, null)
                .get(Consts.HTML_STRING);
        System.out.println("Login page state: " + ConditionStrings.parseHtml(loginPage).getStates());
        System.out.println("Customers: " + ConditionStrings.getCustomerIds(loginPage));
        Map<String, String> ldapServers = ConditionStrings.getLDAPServerIds(loginPage);
        System.out.println("LDAP servers: " + ldapServers);

        // The login takes a key of the LDAP map, not its value; in the tests that key is the
        // number after ldapServer in the option id, such as "1". The returned cookie string is
        // then sent as one Cookie header on every later request.
        String cookies = new CMSClassicAuthenticationImpl(ldapServers.keySet().iterator().next())
                .loginAuthentication(args[0], args[1], clientInfo);
        String appletUrl = RequestUrlUtil.getAppletUrlByEnv(clientInfo).toString();
        List<String> appletPage = HttpUtil.sendRequest(new URL(appletUrl), "GET", Map.of("Cookie", cookies), false, null)
                .get(Consts.HTML_STRING);
        // The applet page goes through the same state parser as the login page. Its product, user,
        // customer and licence info is read only when that state is success.
        LoginStates state = ConditionStrings.parseHtml(appletPage).getStates();
        System.out.println("Applet page state: " + state);
        if (state == LoginStates.STATE_SUCCESS) {
            ParseResult info = ConditionStrings.parseAppletHtml(appletPage);
            System.out.println("Product: " + info.getProductInfo() + "; user: " + info.getUserInfo()
                    + "; customer: " + info.getCustomerInfo() + "; " + info.getLicenseInfo());
        }
        // Fetches the applet page again, this time with the client's language as well. The map is
        // empty when the page has no param tags, as after a wrong password, and only a non-empty
        // map is written out.
        Map<String, String> parameters = LoginUtil.getInstance().getParameters(cookies, appletUrl, clientInfo);
        System.out.println("Applet parameters: " + parameters);
        if (!parameters.isEmpty()) {
            LoginUtil.getInstance().initApplet(parameters, clientInfo);
            System.out.println("Handed on in " + Consts.PARAMETERS_FILE);
        }
    }
}
