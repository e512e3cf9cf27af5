/*
 * Shows the UCMDB login page in an embedded JCEF browser inside a Swing frame. Once the browser
 * reaches a login-success page, it turns the browser's cookies into applet parameters and closes
 * itself. main reads the ClientInfo from the JSON config, stores it in the WebEngineStateInstance
 * singleton that the constructor reads, and wires the load callback to getCookiesInLoginResponse.
 * The CefApp, CefClient and both callbacks are static, so every frame in the JVM shares them, and
 * the handlers registered on the first client serve later frames too. A load ending with status
 * 200 calls the load callback; a load error other than an abort or too many redirects calls the
 * close callback with false.
 */
package com.norberen.ud.javafx;

import com.google.gson.Gson;
import com.norberen.ud.ClientInfo;
import com.norberen.ud.Consts;
import com.norberen.ud.HttpUtil;
import com.norberen.ud.util.LoginUtil;
import com.norberen.ud.util.RequestUrlUtil;
import com.norberen.ud.util.WebEngineStateInstance;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Worker;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefCookieVisitor;
import org.cef.handler.CefFocusHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.cef.network.CefRequest;

public class JavaCefFrameEngine extends JFrame {
    private static final long serialVersionUID = -5570653778104813836L;
    /**
     * True while the browser holds keyboard focus; the focus handlers update it so focus is handed
     * back to the browser only after it gave it away.
     */
    private boolean                          browserFocus_       = true;
    /**
     * Built once per JVM by the first constructor and reused afterwards.
     */
    private static CefApp                    cefApp_             = null;
    private static CefClient                 client_             = null;
    private static final Logger logger = LogManager.getLogger(JavaCefFrameEngine.class);
    /**
     * Read by the shared load handler at event time, so a setter call after the handlers exist
     * still takes effect; the last setter call wins for all frames.
     */
    private static LoadCompleteCallback loadCallback;
    private static CloseCompleteCallback closeCallback;
    private CefBrowser browser_;

    public static void main(String[] args) {
        // The first argument, if given, is the directory of the config file; otherwise the working
        // directory is used.
        Consts.programDataPath = args.length > 0 ? args[0] : System.getProperty("user.dir");
        try (Reader reader = new FileReader(new File(Consts.programDataPath, Consts.CONFIG_FILE), StandardCharsets.UTF_8)) {
            final ClientInfo clientInfo = new Gson().fromJson(reader, ClientInfo.class);
            WebEngineStateInstance.getInstance().setSelectedClientInfo(clientInfo);
            // JCEF shows the page only when the frame is built on the Swing event thread
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The constructor reads the ClientInfo from the singleton, so it has to be
                    // stored there before this call.
                    JavaCefFrameEngine engine = new JavaCefFrameEngine(null);
                    // Each page that finishes with status 200 is passed to
                    // getCookiesInLoginResponse, which itself decides whether it is a
                    // login-success page.
                    engine.setOnLoadComplete((success, currentURL) -> engine.getCookiesInLoginResponse(clientInfo, currentURL));
                } catch (Exception e) {
                    logger.error("Cannot open the login window", e);
                }
            });
        } catch (Exception e) {
            logger.error("Cannot start the client", e);
        }
    }

    /**
     * The frame argument only positions the window, and null centers it on the screen. Failures in
     * building the login URL or setting up JCEF propagate to the caller.
     */
    public JavaCefFrameEngine(Frame frame) throws UnsupportedPlatformException, CefInitializationException, IOException, InterruptedException {

        final WebEngineStateInstance instance = WebEngineStateInstance.getInstance();
        ClientInfo selectedClientInfo = instance.getSelectedClientInfo();
        logger.info("ClientInfo: {}",selectedClientInfo.getClinetMetaData());

        // The ClientInfo language uses underscores, e.g. zh_CN, which becomes the tag zh-CN.
        Locale.setDefault(Locale.forLanguageTag(selectedClientInfo.getLanguage().replace("_", "-")));
        HttpUtil.trustHTTP(selectedClientInfo.getSelectedCertAlias());

        String loginURLString = null;
        try {
            loginURLString = RequestUrlUtil.getLoginUrl(selectedClientInfo);
        } catch (MalformedURLException e) {
            logger.error("Get login Url failed, reason : ", e);
            throw e;
        }

        // Installed as the JVM-wide default, so it also serves Java HTTP connections opened later,
        // not just this frame.
        CookieManager cookieManager = RequestUrlUtil.getCookieManagerViaEnv(selectedClientInfo);
        CookieHandler.setDefault(cookieManager);

        CefAppBuilder builder_;
        if(cefApp_ == null) {
            builder_ = new CefAppBuilder();
            // The JCEF bundle goes under jcef-bundle in the working directory, not in the config
            // directory passed to main.
            builder_.setInstallDir(new File(System.getProperty("user.dir"), "jcef-bundle"));
            builder_.getCefSettings().windowless_rendering_enabled = false;
            builder_.getCefSettings().persist_session_cookies = true;
            cefApp_ = builder_.build();
        }
        CefMessageRouter msgRouter;
        // Handlers are registered only when the shared client is first created, so each is added
        // once per JVM.
        if (client_ == null) {
            client_ = cefApp_.createClient();
            msgRouter = CefMessageRouter.create();
            client_.addMessageRouter(msgRouter);
            client_.addFocusHandler(createFocusHandler());
            client_.addRequestHandler(new CefRequestHandlerAdapter() {
                @Override
                public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request,
                                              boolean user_gesture,
                                              boolean is_redirect) {
                    logger.info("Navigating to URL: {}{}", request.getURL(), is_redirect ? " (redirect)" : "");
                    // A redirect is cancelled by returning true, and its target is loaded as a
                    // fresh navigation that reaches onLoadEnd with its own status. onLoadError
                    // only logs the resulting ERR_ABORTED.
                    if (is_redirect) {
                        logger.info("Detected redirect to URL: {}", request.getURL());
                        browser.loadURL(request.getURL());
                    }
                    // The redirect itself is cancelled, as the page is loaded again in its place
                    return is_redirect;
                }
            });
            client_.addLoadHandler(new CefLoadHandlerAdapter() {

                @Override
                public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                    // Only status 200 reaches the load callback; a 302 and any other status are
                    // just logged.
                    if(httpStatusCode == 302) {
                        logger.info("Detected HTTP 302 redirect. Reloading the page: {}", frame.getURL());
                    }
                    else if (httpStatusCode == 200) {
                        logger.info("Finished loading URL: {} with status code: {}", frame.getURL(), httpStatusCode);
                        if(loadCallback != null) {
                            loadCallback.onLoadComplete(true, frame.getURL());
                        }
                    } else {
                        logger.error("Page not loaded successfully. Status code: {}", httpStatusCode);
                    }
                }

                @Override
                public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode errorCode,
                                        String errorText, String failedUrl) {
                    logger.info("The url is not in the list of login success. Skip it. The Url is: {}", failedUrl);
                    // Too many redirects and aborted loads are only logged; any other error
                    // reports failure through the close callback, while the window stays open.
                    if (errorCode.getCode() == CefLoadHandler.ErrorCode.ERR_TOO_MANY_REDIRECTS.getCode()) {
                        logger.info("Detected too many redirects. Reloading the page: {}", failedUrl);
                    } else if (errorCode.getCode() == CefLoadHandler.ErrorCode.ERR_ABORTED.getCode()) {
                        logger.info("The load was cancelled for the reload of a redirect: {}", failedUrl);
                    } else {
                        logger.error("Failed to load URL: {} with error: {} ({})", failedUrl, errorText, errorCode.getCode());
                        if(closeCallback != null) {
                            closeCallback.onCloseComplete(false);
                        }
                    }
                }
            });
        }

        // Windowed, non-transparent browser starting at the login URL.
        browser_ = client_.createBrowser(loginURLString, false, false);
        Component browserUI_ = browser_.getUIComponent();
        client_.addFocusHandler(createFocusHandler());
        Image image = null;
        // If reading the icon throws IOException, the image stays null and setIconImage receives
        // null.
        try (InputStream smallPngStream = getClass().getResourceAsStream("/cms_icon.png")) {
            image = Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(smallPngStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        setIconImage(image);
        setTitle(loginURLString);
        getContentPane().add(browserUI_, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(frame);
        // Set after pack, so the window opens at 800x600 whatever the browser's preferred size.
        setSize(800, 600);
        setVisible(true);

        // Closing the window marks the web view as hidden and closes the browser before disposing
        // the frame. On macOS the close is queued on the Swing event thread with force false;
        // elsewhere it is forced at once.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                instance.setWebViewDisplayed(false);
                if (browser_ != null) {
                    if (RequestUrlUtil.isMacOS) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                browser_.close(false);
                            }
                        });
                    } else {
                        browser_.close(true);
                    }
                }
                JavaCefFrameEngine.this.dispose();
            }
            @Override
            public void windowClosed(WindowEvent e) {
                // Also covers frames disposed without a closing event, such as after a login
                // success.
                instance.setWebViewDisplayed(false);
            }
        });
    }

    /**
     * onTakeFocus runs when the browser hands focus out. The next onGotFocus then clears Swing's
     * focus owner so the browser alone takes keyboard input. While the browser already has focus,
     * onGotFocus does nothing.
     */
    private CefFocusHandlerAdapter createFocusHandler() {
        return new CefFocusHandlerAdapter() {
            @Override
            public void onGotFocus(CefBrowser browser) {
                if (browserFocus_) return;
                browserFocus_ = true;
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                browser.setFocus(true);
            }
            @Override
            public void onTakeFocus(CefBrowser browser, boolean next) {
                browserFocus_ = false;
            }
        };
    }

    /**
     * Runs for each page loaded with status 200. Only a login-success URL, and only while no
     * applet has been launched yet, leads on to reading cookies. All further work happens inside
     * the cookie visitor's callbacks.
     */
    public void getCookiesInLoginResponse(final ClientInfo selectedClientInfo, final String url) {
        final WebEngineStateInstance instance = WebEngineStateInstance.getInstance();
        CefCookieManager cefCookieManager = CefCookieManager.getGlobalManager();
        // Without a global manager no cookies can be read, so the page is left as it is.
        if (cefCookieManager == null) {
            logger.error("Java CEF Cookie manager is null");
            return;
        }
        try {
            if (RequestUrlUtil.isLoginSuccessfully(selectedClientInfo, url, Worker.State.SUCCEEDED)
                    && instance.getLaunchAppletNumber() < 1) {
                // The visitor appends to this from its callbacks, so the growing string lives in a
                // final holder.
                final AtomicReference<String> cookieStringReference = new AtomicReference<>("");
                // Visits the cookies that apply to this URL, HttpOnly ones included.
                cefCookieManager.visitUrlCookies(url, true, new CefCookieVisitor() {
                    @Override
                    public boolean visit(CefCookie cefCookie, int count, int total, BoolRef delete) {
                        try {
                            HttpCookie httpCookie = new HttpCookie(cefCookie.name, cefCookie.value);
                            httpCookie.setDomain(cefCookie.domain);
                            httpCookie.setPath(cefCookie.path);
                            httpCookie.setSecure(cefCookie.secure);
                            httpCookie.setHttpOnly(cefCookie.httponly);
                            if (RequestUrlUtil.isUselessCookie(httpCookie, selectedClientInfo)) {
                                logger.info("Filter useless cookies in case of over-length cut-off cookie: {}", httpCookie.getName());
                            } else {
                                // Kept cookies build a header such as a=1; b=2; with a trailing
                                // separator.
                                cookieStringReference.set(cookieStringReference.get() + httpCookie.getName() + "=" + httpCookie.getValue() + "; ");
                                logger.info("Stored cookie: {}", cefCookie.name);
                            }

                            // The last cookie has been collected, use them to fetch the applet parameters
                            if (count == total - 1) {
                                // count is zero-based, so with total 3 this runs at count 2, once
                                // after every cookie, filtered ones included, has been seen.
                                String cookies = RequestUrlUtil.dealWithEnvIssues(cookieStringReference.get());
                                LoginUtil loginUtil = LoginUtil.getInstance();
                                URL appletUrl = RequestUrlUtil.getAppletUrlByEnv(selectedClientInfo);
                                Map<String, String> parameters = loginUtil.getParameters(cookies,  appletUrl.toString(), selectedClientInfo);
                                // An empty result on an OpsB server gets a second attempt through
                                // fetchComplexRedirectParams; other server types stop here.
                                if(parameters.isEmpty() && selectedClientInfo.getUCMDBType().equals("OpsB")){
                                    parameters = loginUtil.fetchComplexRedirectParams(cookies, appletUrl.toString(), selectedClientInfo);
                                }
                                if(!parameters.isEmpty()) {
                                    logger.info("Successfully get parameters from applet.jsp, and close the Java CEF Engine.");
                                    // Once parameters are found the applet starts, then every CEF
                                    // cookie is deleted and the manager disposed, so the next
                                    // login starts without this session's cookies.
                                    loginUtil.initApplet(parameters, selectedClientInfo);
                                    cefCookieManager.visitAllCookies(new CefCookieVisitor() {
                                        @Override
                                        public boolean visit(CefCookie cefCookie, int count, int total, BoolRef delete) {
                                            try {
                                                logger.info("Clearing cookie: {}", cefCookie.name);
                                                delete.set(true);
                                            } catch (Exception e) {
                                                logger.error("Failed to clear cookie: {}", cefCookie.name , e);
                                            }
                                            return true;
                                        }
                                    });
                                    cefCookieManager.dispose();
                                    instance.setWebViewDisplayed(false);
                                    // Hidden first so the window goes away at once; the browser
                                    // close and dispose follow, with the same macOS split as in
                                    // windowClosing.
                                    JavaCefFrameEngine.this.setVisible(false);
                                    if (browser_ != null) {
                                        logger.info("Closing CefBrowser instance after login success");
                                        if (RequestUrlUtil.isMacOS) {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    browser_.close(false);
                                                }
                                            });
                                        } else {
                                            browser_.close(true);
                                        }
                                    }
                                    // Disposed on the Swing event thread without waiting: the browser's close disposes the
                                    // window there too, and a wait from this thread would never end
                                    SwingUtilities.invokeLater(JavaCefFrameEngine.this::dispose);
                                    // Success goes to the close callback only after the frame's
                                    // dispose has been queued.
                                    if(closeCallback != null) {
                                        closeCallback.onCloseComplete(true);
                                    }
                                }else{
                                    // Without parameters nothing is closed, and the login window
                                    // stays open.
                                    logger.error("Cannot get parameters from applet.jsp, the cookie used to send request should be invalid!");
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one cookie is logged and visiting goes on, since the
                            // visitor still returns true; if that was the last cookie, no applet
                            // is started.
                            logger.error("Failed to store cookie: {}", cefCookie.name, e);
                        }
                        return true;
                    }
                });
            } else {
                logger.info("The url is not in the list of login success. Skip it. The Url is: {}", url);
            }
        } catch (IOException e) {
            // An IOException from the login-success check leads to a warning dialog instead of
            // escaping from the load handler.
            logger.error("Invalid URL for cookie storage: {}", url, e);
            JOptionPane.showMessageDialog(null, "Cannot open UCMDB UI, " + e, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Stores into the static field, so it replaces the callback for every frame.
     */
    public void setOnLoadComplete(LoadCompleteCallback callback) {
        loadCallback = callback;
    }

    /**
     * success is true for every call the shared load handler makes.
     */
    public interface LoadCompleteCallback {
        void onLoadComplete(boolean success, String currentURL);
    }

    /**
     * Static like the load callback; called with false on a load error and with true after a login
     * success.
     */
    public void setOnCloseComplete(CloseCompleteCallback callback) {
        closeCallback = callback;
    }

    public interface CloseCompleteCallback {
        void onCloseComplete(boolean success);
    }

}
