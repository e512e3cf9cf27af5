/*
 * Wraps HttpURLConnection for the login calls and sets up TLS for the whole process. sendRequest
 * runs one request and packs the body lines, Set-Cookie values, Location values and status code
 * into a map of string lists, keyed by Consts names that LoginUtil and the login example read.
 * With followRedirects false, the caller sees each redirect itself. trustHTTP replaces the default
 * SSL socket factory used by HttpsURLConnection instances created afterwards, so it has to run
 * before the HTTPS requests it should affect.
 */
package com.norberen.ud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

    /**
     * Sends one request and returns the answer's lines (Consts.HTML_STRING), its Set-Cookie values
     * (Consts.COOKIES), its Location values (Consts.LOCATION) and its code (Consts.RESPONSE_CODE). An absent
     * header gives an empty list.
     */
    public static Map<String, List<String>> sendRequest(URL url, String method, Map<String, String> requestProperties,
                                                        boolean followRedirects, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(followRedirects);
        // Each map entry becomes one request header; Map.of() sends none.
        requestProperties.forEach(connection::setRequestProperty);
        // setDoOutput must come before getOutputStream. The body has to be written before
        // getResponseCode, because that call sends the request.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request and reads the status. With redirects off, a 302 stays 302 and its
        // target shows up under Consts.LOCATION.
        int responseCode = connection.getResponseCode();
        Map<String, List<String>> results = new HashMap<>();
        // For codes of 400 and up, getInputStream throws, so the error stream is read instead.
        // That stream may be null when there is no body; try-with-resources skips closing a null
        // resource, and the lines become an empty list.
        try (InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            results.put(Consts.HTML_STRING, in == null ? new ArrayList<>() : IOUtils.readLines(in, StandardCharsets.UTF_8));
        }
        results.put(Consts.COOKIES, headerValues(connection, "Set-Cookie"));
        results.put(Consts.LOCATION, headerValues(connection, Consts.LOCATION));
        // The code is also stored as a one-element string list so that every map value has the
        // same type, for example ["302"].
        results.put(Consts.RESPONSE_CODE, List.of(String.valueOf(responseCode)));
        return results;
    }

    /**
     * getHeaderFields holds the status line under a null key, which equalsIgnoreCase(null) never
     * matches. Keys that differ only in case all add their values, and no match gives an empty
     * list.
     */
    private static List<String> headerValues(HttpURLConnection connection, String name) {
        List<String> values = new ArrayList<>();
        connection.getHeaderFields().forEach((key, value) -> {
            if (name.equalsIgnoreCase(key)) {
                values.addAll(value);
            }
        });
        return values;
    }

    /**
     * HTTPS connections trust the certificates of client.truststore and present the client certificate under
     * certAlias of client.keystore, both in Consts.programDataPath, with their passwords in ssl.properties under
     * the files' names. Where a file is missing, Java's default stays for that side.
     */
    public static void trustHTTP(String certAlias) throws IOException {
        // With no ssl.properties file, every password below falls back to the empty string.
        Properties passwords = new Properties();
        File propertiesFile = new File(Consts.programDataPath, Consts.SSL_PROPS_FILE);
        if (propertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                passwords.load(in);
            }
        }
        try {
            TrustManager[] trustManagers = null;
            File trustStoreFile = new File(Consts.programDataPath, Consts.TRUSTSTORE_FILE);
            if (trustStoreFile.isFile()) {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The trust store is opened with the password stored under its file name, and the
                // factory trusts what that store holds.
                factory.init(loadStore(trustStoreFile, passwords.getProperty(Consts.TRUSTSTORE_FILE, "").toCharArray()));
                trustManagers = factory.getTrustManagers();
            }
            KeyManager[] keyManagers = null;
            File keyStoreFile = new File(Consts.programDataPath, Consts.KEYSTORE_FILE);
            // A client certificate is set up only when an alias is given and the keystore exists.
            // Otherwise keyManagers stays null, and SSLContext.init then uses the installed
            // default.
            if (certAlias != null && !certAlias.isEmpty() && keyStoreFile.isFile()) {
                char[] password = passwords.getProperty(Consts.KEYSTORE_FILE, "").toCharArray();
                KeyStore keyStore = loadStore(keyStoreFile, password);
                // Only the chosen alias is copied into a fresh in-memory store, so the key manager
                // can offer no other certificate. load(null, null) must run before setKeyEntry to
                // initialise the empty store. The keystore password also protects the copied
                // entry.
                KeyStore selected = KeyStore.getInstance(KeyStore.getDefaultType());
                selected.load(null, null);
                selected.setKeyEntry(certAlias, keyStore.getKey(certAlias, password), password, keyStore.getCertificateChain(certAlias));
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(selected, password);
                keyManagers = factory.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Security setup errors reach callers as IOException, the same type as a missing or
            // unreadable file.
            throw new IOException("Cannot set up the client's certificates", e);
        }
    }

    private static KeyStore loadStore(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }
}
