/*
 * Holds shared settings for the client: config, parameter and SSL store file names, URL schemes, a
 * login page title prefix, a relative clients path, a version string and keys for response data.
 * programDataPath and PATH are mutable statics that get no value in this class.
 */
package com.norberen.ud;

public class Consts {

	public static String programDataPath;

	public static final String CONFIG_FILE = "config.json";
	public static final String PARAMETERS_FILE = "parameters.json";

	public static final String CLIENT_NAME = "UCMDB Local Client";


	public static final String HTTPS = "https";
	public static final String HTTP = "http";
	public static final String LOGINTITLE = "Log In - ";
	public static final String LOCAL_CLIENTS = "um/clients";
	public static final String VERSION = "26.4";
	public static String PATH;

	public static final String SSL_PROPS_FILE = "ssl.properties";
	public static final String KEYSTORE_FILE = "client.keystore";
	public static final String TRUSTSTORE_FILE = "client.truststore";

	public static final String COOKIES = "Cookies";
	public static final String LOCATION = "Location";
	public static final String HTML_STRING = "htmlString";
	public static final String RESPONSE_CODE = "ResponseCode";



}
