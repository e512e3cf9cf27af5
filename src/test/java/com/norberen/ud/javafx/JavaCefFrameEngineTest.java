package com.norberen.ud.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.norberen.ud.Consts;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.cef.browser.CefBrowser;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CmsServerStandIn;

class JavaCefFrameEngineTest {

    /**
     * Polls every 100 ms, up to 600 times (about 60 s), then asserts once more, so a late success
     * still passes and a timeout fails with the given text.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "waited 60 s for " + what);
    }

    /**
     * Presses and releases each character's extended key code without holding Shift, so uppercase
     * letters would come out lowercase; tab and newline type as their keys.
     */
    private static void type(Robot robot, String text) {
        for (char c : text.toCharArray()) {
            int key = KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
    }

    @Test
    void browserLoginHandsOnTheParametersOfTheLoggedInSession(@TempDir Path dataPath) throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; OpsB is off, so the
        // applet page comes without the sign-on redirect.
        CmsServerStandIn server = new CmsServerStandIn(0, "admin", "secret", false);
        Files.writeString(dataPath.resolve(Consts.CONFIG_FILE), "{\"protocol\":\"http\",\"host\":\"localhost\",\"port\":"
                + server.getPort() + ",\"context\":\"\",\"language\":\"en_US\",\"UCMDBType\":\"CMS\",\"currentCustomerId\":\"1\"}");
        JavaCefFrameEngine.main(new String[] {dataPath.toString()});
        // The config's language en_US is expected to become the JVM's default locale.
        assertEquals(Locale.US, Locale.getDefault());

        // The engine's window is found among the open AWT frames, and its private browser_ field
        // is read by reflection to reach the browser.
        Frame frame = Arrays.stream(Frame.getFrames()).filter(JavaCefFrameEngine.class::isInstance).findFirst().orElseThrow();
        Field browserField = JavaCefFrameEngine.class.getDeclaredField("browser_");
        browserField.setAccessible(true);
        CefBrowser browser = (CefBrowser) browserField.get(frame);
        waitFor(() -> browser.getURL() != null && browser.getURL().endsWith("/login_page.jsp") && !browser.isLoading(), "the login page");
        String loginUrl = browser.getURL();
        // a page that fails to load is reported as a failed close
        List<Boolean> closes = new CopyOnWriteArrayList<>();
        ((JavaCefFrameEngine) frame).setOnCloseComplete(closes::add);
        // Nothing is expected to listen on port 1, so this load fails and should add false to
        // closes.
        browser.loadURL("http://localhost:1/");
        waitFor(() -> !closes.isEmpty(), "the failed load");
        browser.loadURL(loginUrl);
        waitFor(() -> loginUrl.equals(browser.getURL()) && !browser.isLoading(), "the login page again");
        // a cleared cookie, the last that the login's cookie visitor sees, is left out
        Date now = new Date();
        CefCookieManager.getGlobalManager().setCookie(loginUrl, new CefCookie("cleared", "", "", "/", false, false, now, now, false, now));
        // A fixed wait gives the cookie manager time to store the cookie before the login starts.
        Thread.sleep(1000);

        Robot robot = new Robot();
        robot.setAutoDelay(20);
        Rectangle bounds = frame.getBounds();
        // The typing relies on the login page's autofocus user field: tab moves to the password
        // field and newline submits the form.
        robot.mouseMove(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        type(robot, "admin\tsecret\n");

        Path parametersFile = dataPath.resolve(Consts.PARAMETERS_FILE);
        // All three must hold together: the file exists, the frame is disposed and a successful
        // close was reported.
        waitFor(() -> Files.exists(parametersFile) && !frame.isDisplayable() && closes.contains(true), "parameters.json and the window's end");
        Map<?, ?> parameters = new Gson().fromJson(Files.readString(parametersFile), Map.class);
        assertEquals("admin", parameters.get("userName"));
        assertEquals("http://localhost:" + server.getPort() + "/ucmdb-ui", parameters.get("serverUrl"));
        assertFalse(((String) parameters.get("sessionId")).isEmpty());
        // One failed close from the bad load, then one successful close, in that order and no
        // others.
        assertEquals(List.of(false, true), closes);
        server.stop();
    }
}
