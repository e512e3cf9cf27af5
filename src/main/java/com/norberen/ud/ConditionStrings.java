/*
 * Classifies a login page, given as a list of HTML lines, into a LoginStates value, and pulls
 * customer, LDAP server, product, user and license details out of pages. parseHtml first collects
 * known data-* attributes from the whole page; if any are found, checkSystemByBodyAttributes
 * decides from that map, otherwise checkSystem runs on each line in order until one yields a
 * non-success state. Both paths test the master key, the password-change prompt, the license,
 * system readiness, the UI server and then pre-authentication errors in that order, so the first
 * failing test decides the result. Many lookups find a line with indexOf and read a fixed offset
 * after it, so they rely on the page's exact line layout and on the first equal line. Shared state
 * is the static licenseWarning flag and the messages stored on LoginStates constants through
 * setMessage.
 */
package com.norberen.ud;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConditionStrings {


	// HTML output strings for common tests.
	public static final String MASTER_KEY_NOT_SET = "var masterKeySet = \"false\"";

	public static final String LOGIN_FAILS = "\"Authentication failed.\".length";
	public static final String LOGIN_FAILS_2 = "\"Authentication failed, wrong username or password\".length";
	public static final String EXECCEED_MAX_NUMBER_OF_SESSIONS = "has exceeded the maximum number of login sessions.\".length";
	public static final String NOT_AUTHORIZED_TO_INTERFACE = "You are not authorized to access the UCMDB user interface.\".length";
	public static final String NOT_AUTHORIZED_TO_ANY_MODULES = "You are not authorized to access any of the UCMDB user interface modules.\".length";
	public static final String LOCKED = "minutes due to several failed attempts.\".length";

	public static final String SYSTEMNOTREADY = "changeState(STATE_SYSTEMNOTREADY)";
	public static final String IFTRUE = "if(true)";

	public static final String UI_SERVER_NOT_STARTED = "changeState(STATE_UI_SERVER_NOT_STARTED)";
	public static final String UISERVERUP = "if(\"UP\"!=\"UP\")";

	public static final String LICENSE = "var licenseStatus == ";
	public static final String LICENSEWELL = "var licenseStatus = \"well\"";
	public static final String LICENSEEXPIRE = "var licenseStatus = \"expired\"";
	public static final String LICENSERESTRICTED = "var licenseStatus = \"restricted\"";
	public static final String LICENSEWARNINGSTATUS = "var licenseStatus = \"warning\"";
	public static final String LICENSEWARNING = "CMDB license will expire in fewer than";
	public static final String LICENSESOMEEXPIRING = "var licenseStatus = \"someExpiring\"";
	public static final String LICENSERISK = "var licenseStatus = \"risk\"";
	public static final String LICENSENOTCOMPLIANT = "var licenseStatus = \"notCompliant\"";
	public static final String LICENSEUNKNOWN = "var licenseStatus = \"unknown\"";
	public static final String CUSTOMERID = "option id=\"customer";
	public static final String OPTION = "</option>";
	public static final String LDAPSERVERID = "option id=\"ldapServer";
	public static final String LDAPPATTERN1 = "<option id=\"ldapServer(\\d*?)\"";
	public static final String LDAPPATTERN2 = "value=\"(\\S*?)\">";

	public static final String DATA_MASTER_KEY_SET = "data-master-key-set";
	public static final String DATA_CUSTOMER_LIST_NULL = "data-customer-list-null";
	public static final String DATA_UI_SERVER_STATUS = "data-ui-server-status";
	public static final String DATA_UI_SERVER_UP = "data-ui-server-up";
	public static final String DATA_LICENSE_STATUS = "data-license-status";
	public static final String DATA_LICENSE_EXPIRED = "data-license-expired";
	public static final String DATA_LICENSE_RESTRICTED = "data-license-restricted";
	public static final String DATA_LICENSE_WARNING = "data-license-warning";
	public static final String DATA_LICENSE_SOME_EXPIRING = "data-license-some-expiring";
	public static final String DATA_LICENSE_RISK_CAPACITY = "data-license-risk-capacity";
	public static final String DATA_LICENSE_OUT_COMPLIANCE = "data-license-out-compliance";
	public static final String DATA_LICENSE_UNKNOWN = "data-license-unknown";
	public static final String DATA_PRE_AUTH_ERROR = "data-pre-auth-error";

	/**
	 * Set by the line-based license check when a line holds the "warning" status; later lines of
	 * the same parseHtml run then look for the expiry text. parseHtml clears it before returning,
	 * so it does not carry over to the next page.
	 */
	public static boolean licenseWarning = false;

	/**
	 * Compared by whole-line equality in checkSystem: a line that contains LICENSE but is not
	 * exactly one of these strings is reported as a license error.
	 */
	public static List<String> licenseStrings = Arrays.asList(LICENSEWELL, LICENSEEXPIRE, LICENSERESTRICTED,
			LICENSESOMEEXPIRING, LICENSERISK, LICENSENOTCOMPLIANT, LICENSEUNKNOWN, LICENSEWARNINGSTATUS);

	public static Map<List<String>, LoginStates> map = new HashMap<>();
	private static Logger logger = LogManager.getLogger(ConditionStrings.class);

	public static ParseResult parseHtml(List<String> html) {
		return parseHtml(html, true);
	}

	/**
	 * With checkLicense false, both the line path and the attribute path skip every license test.
	 */
	public static ParseResult parseHtml(List<String> html, boolean checkLicense) {

		logger.info("Start parsing html: ");
		logger.info(html.toString());
		ParseResult result = new ParseResult();
		String line = null;
		LoginStates states = LoginStates.STATE_SUCCESS;
		// Copy used by the indexOf lookups in checkSystemReady and checkUIServer, which read the
		// line just before a match.
		List<String> htmlcopy = new LinkedList<>(html);

		// Any of the data-* attributes that this class reads, anywhere in the page, switches parsing
		// to the attribute path, and the line-by-line scan below is skipped entirely.
		Map<String, String> bodyAttrs = extractBodyDataAttributes(htmlcopy);
		if (bodyAttrs.isEmpty()) {
			for (Iterator<String> iterator = html.iterator(); iterator.hasNext();) {
				line = iterator.next();
				states = checkSystem(line, states, htmlcopy, checkLicense);
				if (LoginStates.STATE_SUCCESS != states) {
					break;
				}
			}
		} else {
			states = checkSystemByBodyAttributes(bodyAttrs, htmlcopy, checkLicense);
		}

		result.setStates(states);
		licenseWarning = false;
		return result;
	}


	/**
	 * Every return value comes from a constant or from a check run here, since states is
	 * overwritten before it is returned, so the incoming value never decides the result. The order
	 * of the tests sets priority: a line that both lacks the master key and carries a license
	 * status reports only the master key.
	 */
	public static LoginStates checkSystem(String line, LoginStates states, List<String> htmlcopy, boolean checkLicense) {

		// Check if the master key is not set.
		if (!checkMasterkey(line)) {
			return LoginStates.STATE_MASTER_KEY_NOT_SET;
		}

		Pattern changePass = Pattern.compile("Default or expired password detected. Please change your password.");
		Matcher m = changePass.matcher(line);
		if (m.find()) {
			return LoginStates.STATE_CHANGE_PASS;
		}

		// Check if bad license status is returned.
		if (line.contains(LICENSE) && !licenseStrings.contains(line)) {
			return LoginStates.STATE_LICENSE_ERROR;
		} else if (checkLicense && (LoginStates.STATE_SUCCESS != (states = checkLicense(line)))) {
			return states;
		}

		if (!checkSystemReady(line, htmlcopy)) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		}

		if (!checkUIServer(line, htmlcopy)) {
			return LoginStates.STATE_UI_SERVER_NOT_STARTED;
		}

		if (LoginStates.STATE_SUCCESS != (states = checkPreAuthentication(line))) {
			return states;
		}

		// Safety catch
		return states;
	}

	private static LoginStates checkSystemByBodyAttributes(Map<String, String> bodyAttrs, List<String> htmlcopy,
	                                                       boolean checkLicense) {
		// Only an explicit "false", in any case, reports the missing master key; an absent
		// attribute passes.
		if ("false".equalsIgnoreCase(bodyAttrs.get(DATA_MASTER_KEY_SET))) {
			return LoginStates.STATE_MASTER_KEY_NOT_SET;
		}

		// No attribute carries the password prompt, so every line of the page is searched for it.
		if (containsLine(htmlcopy, "Default or expired password detected. Please change your password.")) {
			return LoginStates.STATE_CHANGE_PASS;
		}

		if (checkLicense) {
			LoginStates licenseState = checkLicense(bodyAttrs);
			if (licenseState != LoginStates.STATE_SUCCESS) {
				return licenseState;
			}
		}

		// An absent attribute, or any value other than "true", counts as ready.
		if ("true".equalsIgnoreCase(bodyAttrs.get(DATA_CUSTOMER_LIST_NULL))) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		}

		String uiServerStatus = bodyAttrs.get(DATA_UI_SERVER_STATUS);
		String uiServerUp = bodyAttrs.get(DATA_UI_SERVER_UP);
		// Both attributes must be present; for example status "DOWN" against up-value "UP" reports
		// the UI server as not started, while a missing status passes.
		if (uiServerStatus != null && uiServerUp != null && !uiServerStatus.equals(uiServerUp)) {
			return LoginStates.STATE_UI_SERVER_NOT_STARTED;
		}

		return checkPreAuthenticationByBodyAttr(bodyAttrs.get(DATA_PRE_AUTH_ERROR));
	}

	/**
	 * The page may name each status token through its own attribute; a missing or blank one falls
	 * back to the default. For example data-license-status="expired" with no data-license-expired
	 * matches the default "expired" and gives STATE_LICENSE_EXPIRED. Tests run in a fixed order,
	 * so if two tokens are equal the earlier one wins; a missing or blank status is success and
	 * any unmatched status is a license error.
	 */
	private static LoginStates checkLicense(Map<String, String> bodyAttrs) {
		String licenseStatus = bodyAttrs.get(DATA_LICENSE_STATUS);
		if (licenseStatus == null || licenseStatus.trim().isEmpty()) {
			return LoginStates.STATE_SUCCESS;
		}

		String expired = defaultString(bodyAttrs.get(DATA_LICENSE_EXPIRED), "expired");
		String restricted = defaultString(bodyAttrs.get(DATA_LICENSE_RESTRICTED), "restricted");
		String warning = defaultString(bodyAttrs.get(DATA_LICENSE_WARNING), "warning");
		String unknown = defaultString(bodyAttrs.get(DATA_LICENSE_UNKNOWN), "unknown");
		String outOfCompliance = defaultString(bodyAttrs.get(DATA_LICENSE_OUT_COMPLIANCE), "notCompliant");
		String someExpiring = defaultString(bodyAttrs.get(DATA_LICENSE_SOME_EXPIRING), "someExpiring");
		String risk = defaultString(bodyAttrs.get(DATA_LICENSE_RISK_CAPACITY), "risk");

		if (licenseStatus.equals(expired)) {
			return LoginStates.STATE_LICENSE_EXPIRED;
		}
		if (licenseStatus.equals(restricted)) {
			return LoginStates.STATE_LOGIN_RESTRICTED_BY_LICENSES;
		}
		if (licenseStatus.equals(unknown)) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		}
		// The literal "notCompliant" is also accepted even when the page names a different token.
		if (licenseStatus.equals(outOfCompliance) || "notCompliant".equals(licenseStatus)) {
			return LoginStates.STATE_OUT_OF_COMPLIANCE;
		}
		if (licenseStatus.equals(warning)) {
			return LoginStates.STATE_LICENSE_WARNING;
		}
		// The someExpiring and risk tokens, and the literal "well", all let login proceed.
		if (licenseStatus.equals(someExpiring) || licenseStatus.equals(risk) || "well".equals(licenseStatus)) {
			return LoginStates.STATE_SUCCESS;
		}
		return LoginStates.STATE_LICENSE_ERROR;
	}

	/**
	 * A missing or blank message is success. Session-limit and lock-out messages are stored whole
	 * on their constants for later display; any other non-empty text ends as a login failure.
	 */
	private static LoginStates checkPreAuthenticationByBodyAttr(String preAuthError) {
		if (preAuthError == null || preAuthError.trim().isEmpty()) {
			return LoginStates.STATE_SUCCESS;
		}

		if (preAuthError.contains("has exceeded the maximum number of login sessions")) {
			LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS.setMessage(preAuthError);
			return LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS;
		}
		if (preAuthError.contains("You are not authorized to access any of the UCMDB user interface modules")) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_ANY_MODULES;
		}
		if (preAuthError.contains("You are not authorized to access the UCMDB user interface")) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_INTERFACE;
		}
		if (preAuthError.contains("locked out") && preAuthError.contains("minutes due to several failed attempts")) {
			LoginStates.STATE_LOCKED.setMessage(preAuthError);
			return LoginStates.STATE_LOCKED;
		}
		if (preAuthError.contains("Authentication failed")) {
			return LoginStates.STATE_LOGIN_FAILS;
		}
		return LoginStates.STATE_LOGIN_FAILS;
	}

	private static String defaultString(String value, String defaultValue) {
		// Whitespace-only values count as missing, the same as null.
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	/**
	 * Substring match on each line; stops at the first hit.
	 */
	private static boolean containsLine(List<String> html, String token) {
		for (String line : html) {
			if (line.contains(token)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> extractBodyDataAttributes(List<String> html) {
		Map<String, String> attrs = new HashMap<>();
		// Only the attributes read here, with double-quoted values, are captured. For example,
		// data-ui-server-up="UP" yields key "data-ui-server-up" with value "UP". A repeated attribute
		// keeps the last value seen.
		Pattern pattern = Pattern.compile("(data-(?:master-key-set|customer-list-null|ui-server-status|ui-server-up|license-[\\w-]+|pre-auth-error))\\s*=\\s*\"([^\"]*)\"");

		for (String line : html) {
			// Cheap filter so the regex runs only on lines that could hold an attribute.
			if (!line.contains("data-")) {
				continue;
			}
			Matcher matcher = pattern.matcher(line);
			while (matcher.find()) {
				attrs.put(matcher.group(1), matcher.group(2));
			}
		}
		return attrs;
	}



	/**
	 * False means the page declares the master key unset.
	 */
	public static boolean checkMasterkey(String line) {
		if (line.contains(MASTER_KEY_NOT_SET)) {
			return false;
		}
		return true;
	}

	/**
	 * The state change counts only when the line just before it contains "if(true)", meaning the
	 * call is unconditional. A line not found in the copy counts as ready, and a repeated line is
	 * judged by the line before its first occurrence.
	 */
	public static boolean checkSystemReady(String line, List<String> htmlcopy) {
		if (line.contains(SYSTEMNOTREADY)) {
			int pos = htmlcopy.indexOf(line);
			if (-1 == pos ) {
				return true;
			}
			if (htmlcopy.get(pos - 1).contains(IFTRUE)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The reverse of checkSystemReady: the UI server counts as not started unless the line before
	 * the state change holds the guard if("UP"!="UP"), which is false in JavaScript, so the call
	 * never runs.
	 */
	public static boolean checkUIServer(String line, List<String> htmlcopy) {
		if (line.contains(UI_SERVER_NOT_STARTED)) {
			int pos = htmlcopy.indexOf(line);
			if (-1 == pos ) {
				return true;
			}
			if (!htmlcopy.get(pos - 1).contains(UISERVERUP)) {
				return false;
			}
		}
		return true;

	}

	/**
	 * The markers end in a quote and .length, so they match script code that refers to the message
	 * string, not plain text. If the session or lock sentence regex does not match, that test
	 * falls through to the next one and can end in success.
	 */
	private static LoginStates checkPreAuthentication(String line) {

		if (line.contains(LOGIN_FAILS) || (line.contains(LOGIN_FAILS_2))) {
			return LoginStates.STATE_LOGIN_FAILS;
		}

		if (line.contains(EXECCEED_MAX_NUMBER_OF_SESSIONS)) {
			Pattern pattern = Pattern.compile("User .+ has exceeded the maximum number of login sessions.");
			Matcher matcher = pattern.matcher(line);

			if (matcher.find()) {
				LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS.setMessage(matcher.group(0));
				return LoginStates.STATE_EXECCEED_MAX_NUMBER_OF_SESSIONS;
			}
		}

		if (line.contains(NOT_AUTHORIZED_TO_INTERFACE)) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_INTERFACE;
		}

		if (line.contains(NOT_AUTHORIZED_TO_ANY_MODULES)) {
			return LoginStates.STATE_NOT_AUTHORIZED_TO_ANY_MODULES;
		}

		if (line.contains(LOCKED)) {
			Pattern pattern = Pattern.compile("This user is locked out for another .+ minutes due to several failed attempts.");
			Matcher matcher = pattern.matcher(line);

			if (matcher.find()) {
				LoginStates.STATE_LOCKED.setMessage(matcher.group(0));

				return LoginStates.STATE_LOCKED;
			}
		}

		return LoginStates.STATE_SUCCESS;
	}

	/**
	 * The first matching status returns at once. The "warning" status returns nothing itself but
	 * sets licenseWarning; from then on any line holding the expiry text returns
	 * STATE_LICENSE_WARNING, with the full sentence stored as its message when the pattern
	 * matches, so the status line must come before the text.
	 */
	private static LoginStates checkLicense(String line) {

		if (line.contains(LICENSEEXPIRE)) {
			return LoginStates.STATE_LICENSE_EXPIRED;
		} else if (line.contains(LICENSERESTRICTED)) {
			return LoginStates.STATE_LOGIN_RESTRICTED_BY_LICENSES;
		} else if (line.contains(LICENSEUNKNOWN)) {
			return LoginStates.STATE_SYSTEMNOTREADY;
		} else if (line.contains(LICENSENOTCOMPLIANT)) {
			return LoginStates.STATE_OUT_OF_COMPLIANCE;
		} else if (line.contains(LICENSEWARNINGSTATUS)) {
			licenseWarning = true;
		}

		if (licenseWarning) {
			if (line.contains(LICENSEWARNING)) {
				Pattern pattern = Pattern.compile("The .+ CMDB license will expire in fewer than .+ days.");
				Matcher matcher = pattern.matcher(line);

				if (matcher.find()) {
					LoginStates.STATE_LICENSE_WARNING.setMessage(matcher.group(0));
				}
				return LoginStates.STATE_LICENSE_WARNING;
			}
		}

		return LoginStates.STATE_SUCCESS;
	}

	/**
	 * For each customer option line, if the line four after it lacks </option>, the id comes from
	 * that line and the description from the next; otherwise the id is two lines after and the
	 * description three. The id is the trimmed line without its first six characters and last one:
	 * a trimmed line "abcdef123x" gives "123". Page order is kept, and a repeated id keeps the
	 * last description.
	 */
	public static Map<String, String> getCustomerIds(List<String> htmls) {
		Map<String, String> customerIds = new LinkedHashMap<>();
		for (String line : htmls) {
			if (line.contains(CUSTOMERID)) {
				String line4 = htmls.get(htmls.indexOf(line) + 4);
				if (!line4.contains(OPTION)) {
					String idString = line4.trim();
					String id = idString.substring(6, idString.length() - 1);
					String description = htmls.get(htmls.indexOf(line) + 5).trim();
					customerIds.put(id, description);
				} else {
					String idString = htmls.get(htmls.indexOf(line) + 2).trim();
					String id = idString.substring(6, idString.length() - 1);
					String description = htmls.get(htmls.indexOf(line) + 3).trim();
					customerIds.put(id, description);
				}
			}
		}
		return customerIds;
	}

	/**
	 * The id is the digits after ldapServer in the option tag, and the value is the non-space text
	 * of value="..." on the next line. For example <option id="ldapServer3" then value="corp">
	 * maps "3" to "corp". A pair is kept only when both parts are non-empty.
	 */
	public static Map<String, String> getLDAPServerIds(List<String> htmls) {
		Map<String, String> LDAPServerIds = new LinkedHashMap<>();
		for (String line : htmls) {

			if (line.contains(LDAPSERVERID)) {
				String id = null;
				String value = null;
				Pattern pattern = Pattern.compile(LDAPPATTERN1);
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					id = matcher.group(1);
				}

				String line2 = htmls.get(htmls.indexOf(line) + 1);
				pattern = Pattern.compile(LDAPPATTERN2);
				matcher = pattern.matcher(line2);
				if (matcher.find()) {
					value = matcher.group(1);
				}

				if (id != null && value != null && !id.isEmpty() && !value.isEmpty()) {
					LDAPServerIds.put(id, value);
				}
			}
		}
		return LDAPServerIds;
	}

	/**
	 * Only the first "Select LDAP Domain" block is parsed; the loop stops after it.
	 */
	public static Map<String, String> getLDAPServerIdsOfAPM(List<String> htmls) {
		Map<String, String> ldapServerIds = new LinkedHashMap<>();
		int idxOfLine = 0;
		for (String line : htmls) {
			if (meetLdapStartTagOfAPM(line)) {
				getLdapListOfAPM(htmls, idxOfLine, ldapServerIds);
				break;
			}
			++idxOfLine;
		}
		return ldapServerIds;
	}

	private static boolean meetLdapStartTagOfAPM(String line) {
		return line.contains("Select LDAP Domain");
	}

	private static void getLdapListOfAPM(List<String> htmls, int idxOfLine, Map<String, String> ldapServerIds) {
		String line = null;
		int currentIdx = idxOfLine + 1;
		// Option lines are read until the first line containing </ul>, or the end of the page.
		while (currentIdx < htmls.size() && null != (line = htmls.get(currentIdx))) {
			line = line.trim();
			if (meetLdapEndTagOfAPM(line)) {
				break;
			}
			if (meetLdapOptionOfAPM(line)) {
				Matcher matcher = getLdapOptionValueRegexMatcher(line);
				parseLdapInfoOfAPM(matcher, ldapServerIds);
			}

			++currentIdx;
		}
	}

	/**
	 * The option pattern has two groups, so the key is the assignLDAP argument and the value is
	 * the link text: <li><a onclick="assignLDAP('d1');">Main</a></li> maps "d1" to "Main". Only
	 * the first match per line is used, and text with spaces does not match, so that option is
	 * skipped.
	 */
	private static void parseLdapInfoOfAPM(Matcher matcher, Map<String, String> LDAPServerIds) {
		if (matcher.find()) {
			if (matcher.groupCount() > 1) {
				String key = matcher.group(1);
				String value = matcher.group(2);

				LDAPServerIds.put(key, value);
			}
		}
	}

	private static Matcher getLdapOptionValueRegexMatcher(String line) {
		Pattern pattern = Pattern.compile("<li><a onclick\\=\"assignLDAP\\('(\\S*?)'\\);\">(\\S*?)</a></li>");
		return pattern.matcher(line);
	}

	private static boolean meetLdapOptionOfAPM(String line) {
		return line.contains("assignLDAP");
	}

	private static boolean meetLdapEndTagOfAPM(String line) {
		return line.contains("</ul>");
	}

	/**
	 * Every line goes through all four extractors, so a later match overwrites an earlier value in
	 * parseResult.
	 */
	public static ParseResult parseAppletHtml(List<String> htmlSrc) {

		ParseResult parseResult = new ParseResult();

		for (String line : htmlSrc) {
			getProductInfo(line, htmlSrc, parseResult);
			getCustomer(line, htmlSrc, parseResult);
			getUser(line, htmlSrc, parseResult);
			getLicense(line, htmlSrc, parseResult);
		}

		return  parseResult;
	}

	/**
	 * From the logo cell, the first following line containing <span is used; the product info is
	 * the text between the first ">" on that line and </span>. For example <span
	 * class="p">Name</span> gives "Name".
	 */
	public static void getProductInfo(String line, List<String> htmlSrc, ParseResult parseResult) {

		if (line.contains("<td class=\"logo\"")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = null;
			for (int i = pos + 1; i < htmlSrc.size(); i++) {
				targetLine = htmlSrc.get(i);
				if (targetLine.contains("<span")) {
					break;
				}
			}

			// The product info is empty when the logo cell is on the last line (targetLine is null),
			// or when no line after it holds a span that closes on that line.
			if (null == targetLine || !targetLine.contains("<span") || !targetLine.contains("</span>")) {
				parseResult.setProductInfo("");
				return;
			}

			int start = targetLine.indexOf(">");
			int end = targetLine.indexOf("</span>");

			targetLine = targetLine.substring(start + 1, end);

			parseResult.setProductInfo(targetLine);
			return ;
		}
	}

	public static void getUser(String line, List<String> htmlSrc, ParseResult parseResult) {
		// The user is the trimmed line right after the user_customer cell.
		if (line.contains("<td class=\"user_customer\"")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = htmlSrc.get(pos + 1);
			targetLine = targetLine.trim();
			parseResult.setUserInfo(targetLine);
		}
	}

	public static void getCustomer(String line, List<String> htmlSrc, ParseResult parseResult) {
		// The customer is the trimmed third line after the same cell that getUser reads from.
		if (line.contains("<td class=\"user_customer\"")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = htmlSrc.get(pos + 3);
			targetLine = targetLine.trim();
			parseResult.setCustomerInfo(targetLine);
		}
	}

	/**
	 * Takes the line after "License status:", keeps the text between its first ">" and </span>,
	 * and prefixes the label again: <span>OK</span> gives "License status: OK".
	 */
	public static void getLicense(String line, List<String> htmlSrc, ParseResult parseResult) {
		if (line.contains("License status:")) {
			int pos = htmlSrc.indexOf(line);
			String targetLine = htmlSrc.get(pos + 1);

			int start = targetLine.indexOf(">");
			int end = targetLine.indexOf("</span>");

			targetLine = targetLine.substring(start + 1, end);
			targetLine = "License status: " + targetLine.trim();
			parseResult.setLicenseInfo(targetLine);
		}
	}
}
