/*
 * Reads a logged-in session's applet parameters and hands them to the UI through a JSON file.
 * getParameters and fetchComplexRedirectParams both fetch pages through request, which sends the
 * cookies and the client's language and never follows redirects. Both then scan the final page's
 * lines with parseParameters. fetchComplexRedirectParams also follows up to MAX_REDIRECTS Location
 * hops, adding each Set-Cookie pair to the cookie string as it goes. initApplet writes the map
 * under Consts.programDataPath and bumps the shared launch counter, so that path must be set
 * first.
 */
package com.norberen.ud.util;

import com.google.gson.GsonBuilder;
import com.norberen.ud.ClientInfo;
import com.norberen.ud.ClientUtil;
import com.norberen.ud.Consts;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.authentication.CMSClassicAuthenticationImpl;
import com.norberen.ud.security.Cookie;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginUtil {

    private static final LoginUtil instance = new LoginUtil();
    private static final Logger logger = LogManager.getLogger(LoginUtil.class);
    /**
     * Matches only this exact spacing with double quotes, name before value. For example, `<param
     * name="userName" value="admin">` gives userName=admin, while a value that holds a double
     * quote or a tag with its attributes in another order is not matched.
     */
    private static final Pattern PARAMETER = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"");
    /**
     * After the tenth hop, the page that was reached is parsed even if it still redirects.
     */
    private static final int MAX_REDIRECTS = 10;

    public static LoginUtil getInstance() {
        return instance;
    }

    /**
     * The applet parameters of the session that the cookies name, in page order; empty when the applet page
     * doesn't show them.
     */
    public Map<String, String> getParameters(String cookies, String appletUrl, ClientInfo clientInfo) throws IOException {
        return parseParameters(request(new URL(appletUrl), cookies, clientInfo).get(Consts.HTML_STRING));
    }

    /**
     * Follows the applet page's redirect chain with the cookies that it sets, and reads the parameters where
     * it ends.
     */
    public Map<String, String> fetchComplexRedirectParams(String cookies, String appletUrl, ClientInfo clientInfo) throws IOException {
        URL url = new URL(appletUrl);
        Map<String, List<String>> results = request(url, cookies, clientInfo);
        // sendRequest always stores a Location list, empty when the header is absent, so the loop
        // ends at the first answer without a redirect.
        for (int i = 0; i < MAX_REDIRECTS && !results.get(Consts.LOCATION).isEmpty(); i++) {
            for (String setCookie : results.get(Consts.COOKIES)) {
                Cookie cookie = ClientUtil.parseCookie(setCookie);
                // Only name=value is kept, because parseCookie drops the attributes. Pairs are
                // appended without replacing earlier cookies of the same name: "JSESSIONID=a" plus
                // "X=b; Path=/" gives "JSESSIONID=a; X=b".
                cookies = cookies + "; " + cookie.getName() + "=" + cookie.getValue();
            }
            // The Location value is resolved against the current URL, so relative targets such as
            // "/sso/login" work; only the first Location value is used.
            url = new URL(url, results.get(Consts.LOCATION).get(0));
            results = request(url, cookies, clientInfo);
        }
        return parseParameters(results.get(Consts.HTML_STRING));
    }

    /**
     * Hands the parameters on to the UI, which reads them from parameters.json in Consts.programDataPath.
     */
    public void initApplet(Map<String, String> parameters, ClientInfo clientInfo) throws IOException {
        File file = new File(Consts.programDataPath, Consts.PARAMETERS_FILE);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // Writes a pretty-printed JSON object of string pairs. newBufferedWriter with no
            // options creates the file or truncates an existing one.
            new GsonBuilder().setPrettyPrinting().create().toJson(parameters, writer);
        }
        // The counter rises only after the file has been written; if the write throws, it stays as
        // it was.
        WebEngineStateInstance.getInstance().increaseLaunchAppletNumber();
        logger.info("Applet parameters of {} written to {}", clientInfo.getClinetMetaData(), file);
    }

    private Map<String, List<String>> request(URL url, String cookies, ClientInfo clientInfo) throws IOException {
        Map<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Cookie", cookies);
        // "en_US" becomes "en-US".
        requestProperties.put(CMSClassicAuthenticationImpl.ACCEPT_LANGUAGE, clientInfo.getLanguage().replace("_", "-"));
        return HttpUtil.sendRequest(url, "GET", requestProperties, false, null);
    }

    private Map<String, String> parseParameters(List<String> lines) {
        // A LinkedHashMap keeps the parameters in page order. A repeated name keeps its first
        // position but takes the later value.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String line : lines) {
            Matcher matcher = PARAMETER.matcher(line);
            // One line can hold several param tags, while a tag split across lines is not matched.
            while (matcher.find()) {
                parameters.put(matcher.group(1), matcher.group(2));
            }
        }
        return parameters;
    }
}
