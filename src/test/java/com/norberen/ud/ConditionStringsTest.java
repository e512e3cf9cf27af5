/*
 * Pins how ConditionStrings turns server pages, given as lists of lines, into login states,
 * customer and LDAP maps, and applet info. Pages come in two layouts. In one, the state sits in
 * script lines that a line scan reads; in the other, it sits in data- attributes on the body tag.
 * The tests check each layout state by state, and also that lines still decide when the attributes
 * say nothing. Several states carry the page's message, which is read from the shared enum
 * constant straight after the parse.
 */
package com.norberen.ud;

import static com.norberen.ud.LoginStates.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConditionStringsTest {

    /**
     * Passing false here turns licence statuses into success, as the expired cases show.
     */
    private static LoginStates state(boolean checkLicense, String... lines) {
        return ConditionStrings.parseHtml(Arrays.asList(lines), checkLicense).getStates();
    }

    /**
     * The one-argument parse does check licences, since every licence state below comes through
     * it.
     */
    private static LoginStates state(String... lines) {
        return ConditionStrings.parseHtml(Arrays.asList(lines)).getStates();
    }

    /**
     * Puts the attributes on the body tag of a minimal three-line page.
     */
    private static LoginStates attributes(String attributes) {
        return state("<html>", "<body " + attributes + ">", "</body>");
    }

    @Test
    void loginPageStateIsReadFromItsLines() {
        // A page with only the login form and no error marker reads as success.
        assertEquals(STATE_SUCCESS, state("<html>", "<form action=\"cms/loginRequest.action\">", "</form>"));
        assertEquals(STATE_LOGIN_FAILS, state("<html>", "<script>var n = \"Authentication failed.\".length;</script>", "</html>"));
        // a data attribute that the attribute path doesn't read leaves the page to the line scan
        assertEquals(STATE_LOGIN_FAILS, state("<div data-toggle=\"tab\">", "<script>var n = \"Authentication failed.\".length;</script>"));
    }

    @Test
    void scriptLinesGiveEachState() {
        // Each script case is one line. A failure message counts when it is quoted and followed by
        // .length.
        assertEquals(STATE_MASTER_KEY_NOT_SET, state("var masterKeySet = \"false\";"));
        assertEquals(STATE_CHANGE_PASS, state("Default or expired password detected. Please change your password."));
        assertEquals(STATE_LOGIN_FAILS, state("\"Authentication failed, wrong username or password\".length"));
        assertEquals(STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS, state("x = \"User admin has exceeded the maximum number of login sessions.\".length"));
        // The message is the quoted text without its quotes or the .length.
        assertEquals("User admin has exceeded the maximum number of login sessions.", STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS.getMessage());
        assertEquals(STATE_NOT_AUTHORIZED_TO_INTERFACE, state("\"You are not authorized to access the UCMDB user interface.\".length"));
        assertEquals(STATE_NOT_AUTHORIZED_TO_ANY_MODULES, state("\"You are not authorized to access any of the UCMDB user interface modules.\".length"));
        // The lock-out text varies in its minutes and still maps to the locked state.
        assertEquals(STATE_LOCKED, state("\"This user is locked out for another 5 minutes due to several failed attempts.\".length"));
        assertEquals("This user is locked out for another 5 minutes due to several failed attempts.", STATE_LOCKED.getMessage());
    }

    @Test
    void scriptLicenseStatuses() {
        // Even with == in place of =, the status is read; "broken" maps to a licence error while
        // "unknown" means the system is not ready.
        assertEquals(STATE_LICENSE_ERROR, state("var licenseStatus == \"broken\""));
        assertEquals(STATE_LICENSE_EXPIRED, state("var licenseStatus = \"expired\""));
        assertEquals(STATE_LOGIN_RESTRICTED_BY_LICENSES, state("var licenseStatus = \"restricted\""));
        assertEquals(STATE_SYSTEMNOTREADY, state("var licenseStatus = \"unknown\""));
        assertEquals(STATE_OUT_OF_COMPLIANCE, state("var licenseStatus = \"notCompliant\""));
        assertEquals(STATE_SUCCESS, state(false, "var licenseStatus = \"expired\""));
        String warningText = "alert(\"The Server CMDB license will expire in fewer than 7 days.\")";
        // A warning needs both the warning status and an alert on the same page. The message is
        // the alert's text without the quotes.
        assertEquals(STATE_LICENSE_WARNING, state("var licenseStatus = \"warning\"", warningText));
        assertEquals("The Server CMDB license will expire in fewer than 7 days.", STATE_LICENSE_WARNING.getMessage());
        // the warning status of one page doesn't carry over to the next
        assertEquals(STATE_SUCCESS, state("var licenseStatus = \"warning\""));
        // An alert with no warning status reads as success.
        assertEquals(STATE_SUCCESS, state(warningText));
    }

    @Test
    void systemReadyAndUiServerGuards() {
        // A changeState line counts only when the line before it is a guard that holds: if(true),
        // or two strings that differ.
        assertEquals(STATE_SYSTEMNOTREADY, state("if(true)", "changeState(STATE_SYSTEMNOTREADY)"));
        assertEquals(STATE_SUCCESS, state("if(false)", "changeState(STATE_SYSTEMNOTREADY)"));
        assertEquals(STATE_UI_SERVER_NOT_STARTED, state("if(\"DOWN\"!=\"UP\")", "changeState(STATE_UI_SERVER_NOT_STARTED)"));
        assertEquals(STATE_SUCCESS, state("if(\"UP\"!=\"UP\")", "changeState(STATE_UI_SERVER_NOT_STARTED)"));
    }

    @Test
    void dataAttributesGiveEachState() {
        assertEquals(STATE_MASTER_KEY_NOT_SET, attributes("data-master-key-set=\"false\""));
        // A master key that is set lets the change-password line decide the state.
        assertEquals(STATE_CHANGE_PASS, state("<body data-master-key-set=\"true\">", "Default or expired password detected. Please change your password."));
        assertEquals(STATE_SYSTEMNOTREADY, attributes("data-customer-list-null=\"true\""));
        // The server is down only when the status and the up value are both given and they differ;
        // the status alone is success.
        assertEquals(STATE_UI_SERVER_NOT_STARTED, attributes("data-ui-server-status=\"DOWN\" data-ui-server-up=\"UP\""));
        assertEquals(STATE_SUCCESS, attributes("data-ui-server-status=\"DOWN\""));
        // The pre-auth error picks its state by wording, and the error text becomes the message.
        assertEquals(STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS, attributes("data-pre-auth-error=\"User bob has exceeded the maximum number of login sessions.\""));
        assertEquals("User bob has exceeded the maximum number of login sessions.", STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS.getMessage());
        assertEquals(STATE_NOT_AUTHORIZED_TO_ANY_MODULES, attributes("data-pre-auth-error=\"You are not authorized to access any of the UCMDB user interface modules.\""));
        assertEquals(STATE_NOT_AUTHORIZED_TO_INTERFACE, attributes("data-pre-auth-error=\"You are not authorized to access the UCMDB user interface.\""));
        assertEquals(STATE_LOCKED, attributes("data-pre-auth-error=\"You are locked out for 9 minutes due to several failed attempts.\""));
        assertEquals("You are locked out for 9 minutes due to several failed attempts.", STATE_LOCKED.getMessage());
        assertEquals(STATE_LOGIN_FAILS, attributes("data-pre-auth-error=\"Authentication failed.\""));
        // Wording that isn't recognised still fails the login, while a blank error reads as
        // success.
        assertEquals(STATE_LOGIN_FAILS, attributes("data-pre-auth-error=\"Something else\""));
        assertEquals(STATE_SUCCESS, attributes("data-pre-auth-error=\" \""));
    }

    @Test
    void dataAttributeLicenseStatusesAndOverrides() {
        assertEquals(STATE_LICENSE_EXPIRED, attributes("data-license-status=\"expired\""));
        assertEquals(STATE_LOGIN_RESTRICTED_BY_LICENSES, attributes("data-license-status=\"restricted\""));
        assertEquals(STATE_SYSTEMNOTREADY, attributes("data-license-status=\"unknown\""));
        assertEquals(STATE_OUT_OF_COMPLIANCE, attributes("data-license-status=\"notCompliant\""));
        assertEquals(STATE_LICENSE_WARNING, attributes("data-license-status=\"warning\""));
        // Three statuses count as healthy: well, someExpiring and risk. Any status outside the
        // known ones, such as bogus, is a licence error.
        assertEquals(STATE_SUCCESS, attributes("data-license-status=\"well\""));
        assertEquals(STATE_SUCCESS, attributes("data-license-status=\"someExpiring\""));
        assertEquals(STATE_SUCCESS, attributes("data-license-status=\"risk\""));
        assertEquals(STATE_LICENSE_ERROR, attributes("data-license-status=\"bogus\""));
        // data-license-expired replaces the word that means expired. "lapsed" then counts as
        // expired and "expired" falls to a licence error. An out-compliance value of "nc" still
        // leaves notCompliant mapped to out of compliance.
        assertEquals(STATE_LICENSE_EXPIRED, attributes("data-license-status=\"lapsed\" data-license-expired=\"lapsed\""));
        assertEquals(STATE_LICENSE_ERROR, attributes("data-license-status=\"expired\" data-license-expired=\"lapsed\""));
        assertEquals(STATE_OUT_OF_COMPLIANCE, attributes("data-license-status=\"notCompliant\" data-license-out-compliance=\"nc\""));
        assertEquals(STATE_SUCCESS, state(false, "<body data-license-status=\"expired\">"));
    }

    @Test
    void customersOfBothLayouts() {
        // Each option spreads its id, any number of other attributes, its numeric value and its
        // name over separate lines. The value becomes the key and the following text line the
        // name; Map.of equality ignores order.
        List<String> page = Arrays.asList("<select name=\"customerID\">",
                "<option id=\"customer1\"", "selected", "value=10001>", "Default Client", "</option>",
                "<option id=\"customer2\"", "class=\"c\"", "title=\"t\"", "disabled", "value=10002>", "Second Client", "</option>",
                "</select>");
        assertEquals(Map.of("10001", "Default Client", "10002", "Second Client"), ConditionStrings.getCustomerIds(page));
    }

    @Test
    void ldapServersOfBothLayouts() {
        // The key is the number after ldapServer and the value is the option's value. An option
        // with an empty value is dropped.
        List<String> page = Arrays.asList("<option id=\"ldapServer1\"", "value=\"corp\">Corp</option>",
                "<option id=\"ldapServer2\"", "value=\"\">None</option>");
        assertEquals(Map.of("1", "corp"), ConditionStrings.getLDAPServerIds(page));
        // Only the list after the first "Select LDAP Domain" and up to its closing tag counts, so
        // the entry after the second marker is left out. Each id comes from assignLDAP and each
        // name from the link text.
        List<String> apmPage = Arrays.asList("<span>Select LDAP Domain</span>", "<ul>",
                "<li><a onclick=\"assignLDAP('corp');\">Corp</a></li>", "<li><a onclick=\"assignLDAP('lab');\">Lab</a></li>",
                "</ul>", "Select LDAP Domain", "<li><a onclick=\"assignLDAP('other');\">Other</a></li>", "</ul>");
        assertEquals(Map.of("corp", "Corp", "lab", "Lab"), ConditionStrings.getLDAPServerIdsOfAPM(apmPage));
    }

    @Test
    void appletPageInfo() {
        // Product, user and customer come out trimmed, the latter two from either side of the line
        // break. The licence label is joined to its span text with the spaces collapsed, giving
        // "License status: Well".
        ParseResult result = ConditionStrings.parseAppletHtml(Arrays.asList("<table><tr>", "<td class=\"logo\">",
                "<div>", "  <span class=\"product\">Server 26.4</span>", "</td>", "<td class=\"user_customer\">", "  admin ",
                "<br/>", "  Default Client", "</td>", "<div>License status:", "<span class=\"license\"> Well </span></div>"));
        assertEquals("Server 26.4", result.getProductInfo());
        assertEquals("admin", result.getUserInfo());
        assertEquals("Default Client", result.getCustomerInfo());
        assertEquals("License status: Well", result.getLicenseInfo());
    }
}
