/*
 * Drives the main activity under Robolectric and checks its features through its views,
 * Robolectric shadows and JavaScript bridges, with no real page loaded. Each test sets up the
 * device first (ANDROID_ID, system features, permissions), and then start() builds the activity.
 * serve() runs before start() when the startup expiry check should get an answer, which disables
 * the app; it runs after start() when only later background requests should reach the server.
 * Bridge methods are called by reflection, as a page would call them. Background work is awaited
 * with waitFor, and the JavaScript the app evaluates is read back from the WebView shadow.
 */
package xyz.pelretra.wvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Written as ANDROID_ID before every test, so every header, cookie and injected global that
     * carries the device id can be compared with this value.
     */
    private static final String ID = "a1b2c3d4e5f60718";
    /**
     * The start URL the tests expect whenever the app is allowed to run; the device id goes in its
     * query.
     */
    private static final String INDEX = "https://app.streamhub.example/index.php?id=" + ID;
    /**
     * Where the app is expected to go on a telephony device that lacks READ_PHONE_STATE.
     */
    private static final String NO_PERMISSION = "https://app.streamhub.example/no_permission.php";
    /**
     * serve() puts this file at files/app.apk, because StandInServer answers any other path with
     * the site file of that name.
     */
    private static final String APK_URL = "https://app.streamhub.example/files/app.apk";

    /**
     * Gives each test a fresh folder. serve() creates "site" inside it, and newFolder throws if
     * that name already exists, so serve() can run only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null unless the test called serve(); stopServer() relies on this.
     */
    private StandInServer server;
    /**
     * The served folder. checkNow() rewrites files in it, so serve() must have run first.
     */
    private Path site;
    /**
     * Kept so tests can move the activity through pause, resume and destroy after setup().
     */
    private ActivityController<main> controller;
    private main activity;

    @Before
    public void device() {
        // Set before any activity is built, so every id the app reports matches ID. Robolectric
        // otherwise leaves ANDROID_ID empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    // ---- features, through the running activity ----

    @Test
    public void expiryGateShowsDisabledDialogWhoseExitFinishes() throws Exception {
        // The server is up before the activity starts, so the expiry check gets StandInServer's
        // "expired" answer. The app is then expected to show its disabled dialog and no WebView.
        serve();
        start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("App Disabled", shadowOf(dialog).getTitle().toString());
        assertNull(activity.findViewById(R.id.webview));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click handler posted before isFinishing() is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startLoadsIndexWithIdentity() {
        // No server is listening, so the expiry check gets no answer and the app is expected to go
        // on and load the index.
        start();

        assertEquals(INDEX, web().getLastLoadedUrl());
        Map<String, String> headers = web().getLastAdditionalHttpHeaders();
        assertEquals(ID, headers.get("DEVICEID"));
        // secret() reads the value the app stored in its preferences, so the header, the cookie
        // and the injected script must all carry that one stored secret.
        assertEquals(secret(), headers.get("X-PelreTra-Device-Secret"));
        assertEquals(android.graphics.Color.BLACK, web().getBackgroundColor());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView().getSettings().getMixedContentMode());
        // The cookies are read for a different host of the same site than the index, so the app is
        // expected to set them beyond the page's own host.
        String cookies = CookieManager.getInstance().getCookie("https://vod.streamhub.example/");
        assertTrue(cookies, cookies.contains("DEVICEID=" + ID));
        assertTrue(cookies, cookies.contains("pelretra_device_secret_v1=" + secret()));
    }

    @Test
    public void userAgentComesFromServer() throws Exception {
        start();
        // The server starts only after setup, so the first setup could not fetch a user agent.
        // Calling setupWebView again makes the app read the served userAgent file, and the
        // trailing newline is expected to be dropped.
        serve("userAgent", "PelreTraTV/2.0 (stand-in)\n");

        invoke(activity, "setupWebView");

        // The fetch finishes off the main thread, so the test polls until the setting changes.
        waitFor(() -> "PelreTraTV/2.0 (stand-in)".equals(webView().getSettings().getUserAgentString()));
    }

    @Test
    public void retryPermissionFromPageLoadsIndexWhenGranted() throws Exception {
        // With FEATURE_TELEPHONY on and READ_PHONE_STATE not granted, start() is expected to land
        // on the no-permission page.
        phoneDevice();
        start();
        assertEquals(NO_PERMISSION, web().getLastLoadedUrl());

        call("Android", "retryPermission");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPhoneStateRequest(true);

        assertEquals(INDEX, web().getLastLoadedUrl());
    }

    @Test
    public void identityOnNavigationAndPageLoad() {
        start();
        String link = "https://vod.streamhub.example/catalog.php";

        // A main-frame link on the app's domain is expected to be taken over and reloaded with the
        // identity headers, so the method returns true. A foreign host, or a sub-frame request,
        // returns false and is left to the WebView.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView(), request(link, true)));
        assertEquals(link, web().getLastLoadedUrl());
        assertEquals(ID, web().getLastAdditionalHttpHeaders().get("DEVICEID"));
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://example.org/", true)));
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView(), request("https://vod.streamhub.example/frame", false)));

        // A page from another host must get no injected script, so the last evaluated JavaScript
        // stays null until the index finishes.
        web().getWebViewClient().onPageFinished(webView(), "https://example.org/");
        assertNull(web().getLastEvaluatedJavascript());
        pageFinished();
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.contains("window.PELRETRA_ANDROID_ID=\"" + ID + "\";"));
        assertTrue(js.contains("window.PELRETRA_ANDROID_DEVICE_SECRET=\"" + secret() + "\";"));
        assertTrue(js.contains("window.PELRETRA_APP_VERSION=\"1.05\";"));
        // 1800000 is the interval announced before any update check has answered;
        // checkNowComparesVersionsAndClampsInterval expects the same value when the server sends
        // 0.
        assertTrue(js.contains("window.PELRETRA_UPDATE_CHECK_INTERVAL_MS=1800000;"));
        assertTrue(js.contains("AndroidStreamResolver.resolve"));
    }

    @Test
    public void deviceInfoBridge() throws Exception {
        start();

        assertEquals(ID, call("AndroidInfo", "getDeviceId"));
        // getDeviceSecret is expected to answer according to the page last started: an empty
        // string for a foreign host, and the stored secret for the index, the same on every call.
        web().getWebViewClient().onPageStarted(webView(), "https://example.org/", null);
        assertEquals("", call("AndroidInfo", "getDeviceSecret"));
        web().getWebViewClient().onPageStarted(webView(), INDEX, null);
        String secret = (String) call("AndroidInfo", "getDeviceSecret");
        assertEquals(43, secret.length());
        assertEquals(secret, call("AndroidInfo", "getDeviceSecret"));
        assertEquals("1.05", call("AndroidInfo", "getAppVersion"));
        assertEquals("Android App", call("AndroidInfo", "getPlatform"));
        // call() returns boxed results, so getSdkInt compares as Integer 35 and isTv as Boolean
        // false.
        assertEquals(35, call("AndroidInfo", "getSdkInt"));
        assertEquals("phone", call("AndroidInfo", "getDeviceType"));
        assertEquals(false, call("AndroidInfo", "isTv"));
        JSONObject info = new JSONObject((String) call("AndroidInfo", "getDeviceInfo"));
        assertEquals("phone", info.getString("device_type"));
        assertEquals(call("AndroidInfo", "getDeviceName"), info.getString("device_name"));
    }

    @Test
    public void streamResolverAnswersAbsoluteLocation() throws Exception {
        start();
        // The site is served after start(), so the redirects file is read when resolve runs.
        // StandInServer answers /live/ch1.m3u8 with a 302 whose Location is relative. The resolver
        // is expected to make it absolute on the request's scheme and host, which gives the URL
        // below.
        serve("redirects", "/live/ch1.m3u8 /edge/ch1/index.m3u8?token=t1\n");

        assertEquals("https://vod.streamhub.example/edge/ch1/index.m3u8?token=t1",
                call("AndroidStreamResolver", "resolve", "https://vod.streamhub.example/live/ch1.m3u8"));
    }

    @Test
    public void timedUpdateCheckIsAnnouncedWhenPageFinishes() throws Exception {
        start();
        serve("appUpdate", "{\"version\":\"1.10\",\"apk_url\":\"" + APK_URL + "\",\"check_interval_ms\":120000}");

        // Advancing the main looper by 60 seconds runs the update check the app has scheduled; its
        // network call then finishes on a background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // getCheckIntervalMs returns a boxed long, so the expectation must be a Long; Integer
        // 120000 would never equal it.
        waitFor(() -> Long.valueOf(120000).equals(call("AndroidUpdate", "getCheckIntervalMs")));
        // Until a page has finished, the check result is expected to be held back rather than
        // evaluated.
        assertNull(web().getLastEvaluatedJavascript());

        pageFinished();
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js, js.contains("pelretra:updateAvailable") && js.contains("\"version\":\"1.10\""));
        assertEquals("1.05", call("AndroidUpdate", "getCurrentVersion"));
    }

    @Test
    public void downloadAndInstallAfterInstallPermission() throws Exception {
        start();
        // A 50000-byte APK is served at the path APK_URL names; reading the saved file back later
        // shows that every byte arrived.
        byte[] apk = new byte[50000];
        apk[0] = 'P';
        serve("files/app.apk", apk);
        // The page is finished first, because update events are only expected to be evaluated
        // after that (see timedUpdateCheckIsAnnouncedWhenPageFinishes).
        pageFinished();
        // With installs not allowed, the app is expected to send the user to the unknown-sources
        // settings for its own package and tell the page, instead of downloading.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        call("AndroidUpdate", "downloadAndInstall", APK_URL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:xyz.pelretra.wvapp", settings.getDataString());
        assertTrue(web().getLastEvaluatedJavascript().contains("pelretra:updateInstallPermissionRequired"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pause and resume stand for the return from settings. At that point the app is expected
        // to go on with the download, now that installs are allowed.
        controller.pause().resume();
        // The download runs in the background, so the test polls until the installer intent is
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is expected to be shared through a FileProvider content URI for
        // updates/pelretra_update.apk in the app's external files folder, and that file is checked
        // byte for byte below.
        assertEquals(Uri.parse("content://xyz.pelretra.wvapp.fileprovider/updates/pelretra_update.apk"), installer.getData());
        File file = new File(activity.getExternalFilesDir(null), "updates/pelretra_update.apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        assertTrue(web().getLastEvaluatedJavascript().contains("pelretra:updateInstallStarted"));
    }

    @Test
    public void backFromPageClosesApp() throws Exception {
        start();

        call("NativeInterface", "onBackPressedFromWeb");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysReachThePage() {
        start();

        // true shows the app consumed MENU itself and passed it to the page as a remote-key event.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js.contains("pelretra:remote-key") && js.contains("key:\"Menu\""));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK is expected to go to the page's handleBackButtonPress, if the page defines one.
        assertEquals("if(window.handleBackButtonPress) handleBackButtonPress();", web().getLastEvaluatedJavascript());
    }

    @Test
    public void shutdownStopsUpdateChecksAndDestroysWebView() {
        start();
        WebView webView = webView();
        // Robolectric reports Duration.ZERO when nothing is scheduled on the looper, so a non-zero
        // time means a task is pending; it is expected to be the periodic update check.
        assertFalse(Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()));

        // Teardown through the controller runs onPause, onStop and onDestroy in that order.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of idling no task may remain, so the update schedule must have been
        // cancelled at destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // ---- rules and error paths behind the features ----

    @Test
    public void phoneStateRuleOnPhoneDevices() throws Exception {
        phoneDevice();
        // Granted before start(), so the first load is the index; the later denial only takes
        // effect on the retry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        assertEquals(INDEX, web().getLastLoadedUrl());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        call("Android", "retryPermission");
        // answerPhoneStateRequest(false) leaves the grant state alone, so the denial set just
        // above is what the app sees.
        answerPhoneStateRequest(false);
        assertEquals(NO_PERMISSION, web().getLastLoadedUrl());
    }

    @Test
    public void checkNowComparesVersionsAndClampsInterval() throws Exception {
        start();
        pageFinished();
        // An empty site is served after the page finishes; checkNow() writes the appUpdate file
        // for each case.
        serve();

        // 1000 ms is below the lowest accepted interval and is expected to come back as 60000. The
        // same version reports updateCurrent.
        assertEquals("pelretra:updateCurrent", checkNow("{\"version\":\"1.05\",\"apk_url\":\"" + APK_URL + "\",\"check_interval_ms\":1000}"));
        assertEquals(60000L, call("AndroidUpdate", "getCheckIntervalMs"));
        // camelCase keys are expected to work too. 1.5 counts as the same version as 1.05, as when
        // each dotted part is compared as a number (1 and 5 on both sides). 864000000 is expected
        // to be cut to 86400000.
        assertEquals("pelretra:updateCurrent", checkNow("{\"versionName\":\"1.5\",\"apkUrl\":\"" + APK_URL + "\",\"checkIntervalMs\":864000000}"));
        assertEquals(86400000L, call("AndroidUpdate", "getCheckIntervalMs"));
        // Version 2.0 with no APK URL is expected to read as current and to leave the interval at
        // 86400000 rather than take 300000.
        assertEquals("pelretra:updateCurrent", checkNow("{\"version\":\"2.0\",\"check_interval_ms\":300000}"));
        assertEquals(86400000L, call("AndroidUpdate", "getCheckIntervalMs"));
        // Even with the v prefix and the -beta suffix, 1.06 is expected to count as newer than
        // 1.05, and 0 is expected to fall back to 1800000.
        assertEquals("pelretra:updateAvailable", checkNow("{\"version\":\"v1.06-beta\",\"url\":\"" + APK_URL + "\",\"check_interval_ms\":0}"));
        assertEquals(1800000L, call("AndroidUpdate", "getCheckIntervalMs"));
    }

    @Test
    public void updateUrlRulesAndDownloadError() throws Exception {
        start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // These URL checks answer at once, so their errors are read without waiting; only the 404
        // case needs a download and a wait.
        call("AndroidUpdate", "downloadLatest");
        assertEquals("No update is available yet.", lastUpdateError());
        call("AndroidUpdate", "downloadAndInstall", " ");
        assertEquals("Missing APK URL.", lastUpdateError());
        call("AndroidUpdate", "downloadAndInstall", "http://app.streamhub.example/files/app.apk");
        assertEquals("Update URL is not allowed.", lastUpdateError());
        call("AndroidUpdate", "downloadAndInstall", "https://example.org/app.apk");
        assertEquals("Update URL is not allowed.", lastUpdateError());

        serve();
        call("AndroidUpdate", "downloadAndInstall", "https://app.streamhub.example/missing.apk");
        waitFor(() -> web().getLastEvaluatedJavascript().contains("HTTP 404"));
        assertEquals("APK download failed with HTTP 404", lastUpdateError());
        // A failed download must not start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resolverLeavesSegmentsAndPagesAlone() throws Exception {
        start();
        // Both paths have redirect lines, so getting the input back unchanged shows the resolver
        // did not follow them for a .ts segment or a .php page.
        serve("redirects", "/live/ch1/seg1.ts /elsewhere.ts\n/index.php /elsewhere.php\n");

        String segment = "https://vod.streamhub.example/live/ch1/seg1.ts";
        assertEquals(segment, call("AndroidStreamResolver", "resolve", segment));
        String page = "https://app.streamhub.example/index.php";
        assertEquals(page, call("AndroidStreamResolver", "resolve", page));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletByScreenSize() throws Exception {
        start();

        assertEquals("tablet", call("AndroidInfo", "getDeviceType"));
    }

    @Test
    public void tvByLeanbackFeature() throws Exception {
        // Set before start(), so the feature is in place when the app builds its device info.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        start();

        assertEquals("tv", call("AndroidInfo", "getDeviceType"));
        assertEquals(true, call("AndroidInfo", "isTv"));
    }

    // ---- helpers ----

    /** Launches main while nothing listens: the expiry check can't answer, so main goes on offline. */
    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the WebView and its
        // bridges exist once this returns.
        controller = Robolectric.buildActivity(main.class).setup();
        activity = controller.get();
    }

    /** Starts the stand-in of stubs/ on a site folder holding the given name/content pairs. */
    private void serve(Object... files) throws Exception {
        site = tmp.newFolder("site").toPath();
        // files alternates name and content. An odd count fails with
        // ArrayIndexOutOfBoundsException, and content must be a String (written as UTF-8) or a
        // byte[], or the cast throws.
        for (int i = 0; i < files.length; i += 2) {
            Path file = site.resolve((String) files[i]);
            // Names may contain folders, as files/app.apk does, so the parent folders are created
            // first.
            Files.createDirectories(file.getParent());
            Object content = files[i + 1];
            Files.write(file, content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
        }
        server = new StandInServer(site);
        server.start();
    }

    private void phoneDevice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private void answerPhoneStateRequest(boolean granted) {
        // Granting on the application shadow keeps later permission checks in line with the result
        // array. A denial leaves the current state alone, so callers deny beforehand when they
        // need to.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // The callback is called directly, because Robolectric records permission requests but
        // never answers them.
        activity.onRequestPermissionsResult(101, new String[] { Manifest.permission.READ_PHONE_STATE },
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    private String checkNow(String updateJson) throws Exception {
        // site must exist, so a test calls serve() before its first checkNow(). The file is
        // overwritten each time and read by the next check.
        Files.write(site.resolve("appUpdate"), updateJson.getBytes(StandardCharsets.UTF_8));
        call("AndroidUpdate", "checkNow");
        // The app is expected to announce the check at once. Once the last script is something
        // else, the result event has been evaluated.
        assertTrue(web().getLastEvaluatedJavascript().contains("pelretra:updateChecking"));
        waitFor(() -> !web().getLastEvaluatedJavascript().contains("pelretra:updateChecking"));
        String js = web().getLastEvaluatedJavascript();
        // The event name lies between var eventName=" (15 characters) and ";window.dispatchEvent.
        // For a script containing var eventName="pelretra:updateCurrent";window.dispatchEvent this
        // gives pelretra:updateCurrent.
        return js.substring(js.indexOf("var eventName=\"") + 15, js.indexOf("\";window.dispatchEvent"));
    }

    private String lastUpdateError() throws Exception {
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js, js.contains("var eventName=\"pelretra:updateError\""));
        // The detail object starts after var detail= (11 characters) and ends at ;var eventName=;
        // it is parsed as JSON to read its message.
        return new JSONObject(js.substring(js.indexOf("var detail=") + 11, js.indexOf(";var eventName="))).getString("message");
    }

    private void pageFinished() {
        web().getWebViewClient().onPageFinished(webView(), INDEX);
    }

    private WebView webView() {
        // Null when the app showed its disabled dialog instead, and web() would then fail in
        // shadowOf.
        return activity.findViewById(R.id.webview);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private String secret() {
        // Mode 0 is MODE_PRIVATE. The result is null if the app has not stored a secret.
        return activity.getSharedPreferences("pelretra_device_identity", 0).getString("device_secret", null);
    }

    /** Calls a JavaScript bridge method as the page would. */
    private Object call(String bridge, String method, Object... args) {
        // If no bridge was added under that name, target is null and the loop below throws
        // NullPointerException.
        Object target = web().getJavascriptInterface(bridge);
        // getMethods lists public methods only, inherited ones included. The first match by name
        // and argument count is used, so overloads that differ only in parameter types cannot be
        // told apart.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Still needed when the bridge object's own class is not public, as an anonymous
                // or private class would be.
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    // Reflection errors become AssertionError, so call() declares no checked
                    // exception and can run inside waitFor's BooleanSupplier lambdas. An exception
                    // thrown by the bridge method itself arrives wrapped in
                    // InvocationTargetException.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + bridge + "." + method);
    }

    private static void invoke(Object target, String method) throws Exception {
        // getDeclaredMethod finds private methods such as setupWebView, but only ones declared on
        // the target's own class that take no arguments.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    /** Lets the app's background threads finish and runs what they post to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds. Each round first runs what background threads posted to the
        // main looper, then tests the condition, then sleeps 20 ms so those threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop cannot run past the deadline.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest is fixed as a plain GET with a
        // gesture and no headers, which is all shouldOverrideUrlLoading is given here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
