/*
 * Hosts a full-screen WebView front end and connects it to native device data, stream redirect
 * resolution and a self-update flow. onCreate first asks the server whether the app may run. It
 * then configures the WebView, seeds the device identity cookies, loads the start page or a
 * no-permission page, and schedules update checks on a main-looper Handler. Requests to the app's
 * own host family carry the device id and a locally generated secret as headers and cookies.
 * Update state (latest info, pending URL, permission-wait flag) is shared between worker threads
 * and the UI thread. Results are handed back through runOnUiThread before any event reaches the
 * page.
 */
package xyz.pelretra.wvapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class main extends Activity {

    /**
     * Compared with the server's advertised version in checkForUpdateInBackground and reported to
     * the page. If a release ships without raising it, compareVersions keeps returning a positive
     * result and the same update is offered again.
     */
    private static final String APP_VERSION = "1.05";
/**
 * The same string names the header, the id cookie written in syncDeviceIdentityCookies and the
 * header name injected into the page script. The localStorage key set in exposeAndroidIdToWeb is a
 * separate hard-coded literal and must be changed with it.
 */
private static final String ANDROID_ID_HEADER = "DEVICEID";
    private static final String DEVICE_SECRET_HEADER = "X-PelreTra-Device-Secret";
    /**
     * SharedPreferences file and key that persist the generated device secret across launches.
     * Clearing app data produces a new secret on next use.
     */
    private static final String DEVICE_PREFS = "pelretra_device_identity";
    private static final String DEVICE_SECRET_PREF = "device_secret";
    /**
     * Used both as the secret cookie's name and as the localStorage key the page script writes the
     * secret under.
     */
    private static final String DEVICE_SECRET_COOKIE = "pelretra_device_secret_v1";

    private static final String APP_BASE_URL = "https://app.streamhub.example/";
    private static final String APP_API_URL = "https://app.streamhub.example/VB.php";
    private static final String UPDATE_API_URL = "https://app.streamhub.example/VB.php?action=appUpdate";
private static final String RUNTIME_PLATFORM = "Android App";
/**
 * The first check fires one minute after onCreate. Later checks use updateCheckIntervalMs, which
 * starts at the 30-minute default and can be changed by the server within the clamp in
 * normalizeUpdateCheckInterval.
 */
private static final long UPDATE_INITIAL_DELAY_MS = 60 * 1000L;
private static final long UPDATE_CHECK_INTERVAL_MS = 30 * 60 * 1000L;
private static final String UPDATE_APK_FILE_NAME = "pelretra_update.apk";
/**
 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
 */
private static final int REQ_PHONE_STATE = 101;

    private WebView webView;

    private String currentUserAgent;
    private String androidId;
    private String tmDevice;
    private String tmSerial;

    /**
     * Set when the user is sent to the unknown-sources settings screen; onResume checks it to
     * resume the pending download once permission is granted.
     */
    private boolean waitingForInstallPermission = false;
    private String pendingUpdateApkUrl;
    /**
     * Set only when a strictly newer version with a download URL has been seen. It is replayed to
     * every page that finishes loading, used by downloadLatest, and exempts its exact URL from the
     * host check in isKnownUpdateApkUrl.
     */
    private UpdateInfo latestAvailableUpdateInfo;
    /**
     * One-shot guards so repeated calls cannot load the start page twice or schedule two
     * overlapping periodic checks.
     */
    private boolean startupContinued = false;
    private boolean updateChecksStarted = false;
    private boolean updateCheckInProgress = false;
    /**
     * Becomes true on the first onPageFinished and is never reset. Until then dispatchUpdateEvent
     * drops every event except update errors.
     */
    private boolean webPageReady = false;
    /**
     * Volatile because onPageStarted writes it on the UI thread, while the JavaScript bridge reads
     * it on WebView's own binder thread in getDeviceSecret.
     */
    private volatile String webPageUrl;
    /**
     * Holds the last server-supplied interval after normalization; the periodic runnable reads it
     * when it reposts itself.
     */
    private long updateCheckIntervalMs = UPDATE_CHECK_INTERVAL_MS;

    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each run. The fetch started by this run finishes later, so the
     * delay chosen here still uses the interval from the previous check, and a new server interval
     * takes effect one cycle late.
     */
    private final Runnable periodicUpdateCheck = new Runnable() {
        @Override
        public void run() {
            checkForUpdateInBackground(false);
            updateHandler.postDelayed(this, updateCheckIntervalMs);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the server reports the app as expired, onCreate returns before setContentView.
        // webView stays null and no update checks are scheduled, which is why onDestroy and the
        // event helpers test webView for null.
        super.onCreate(savedInstanceState);

        if (isAppExpired()) {
            showExpiredDialog();
            return;
        }

        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.BLACK);

        // Order matters: clients and bridges must be registered before continueStartup triggers
        // the first load, so the first onPageFinished already injects the identity script. Cookies
        // are synced after webView exists so third-party cookies can be enabled for it.
        setupWebView();
        syncDeviceIdentityCookies();
        continueStartup();
        startPeriodicUpdateChecks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the settings screen opened by
        // downloadAndInstallUpdate. If permission is still missing the flag stays set, so the next
        // resume checks again.
        if (waitingForInstallPermission && canInstallUnknownApps() && pendingUpdateApkUrl != null) {
            waitingForInstallPermission = false;
            downloadAndInstallUpdate(pendingUpdateApkUrl);
        }
    }

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        // Keeps the WebView's default user agent so resolveInitialStreamRedirect has one to send
        // even if the asynchronous fetch below never succeeds.
        currentUserAgent = s.getUserAgentString();

        // Core
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // Disable zoom (TV friendly)
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        // Media + content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, such as media,
            // that strict mode would block.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Allows stream playback to start from script without a tap or key press.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

        // Local storage related
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Keep DOM storage on, but do not create extra WebView DB files.
            s.setDatabaseEnabled(false);
        }
        s.setSaveFormData(false);

        // Always load from the network, bypassing the cache
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

// RAM/network tuning for IPTV/VOD playback + images
s.setLoadsImagesAutomatically(true);
s.setBlockNetworkImage(false);
s.setBlockNetworkLoads(false);
        // UA + identity
        // ---- ASYNC UA FETCH (no UI freeze) ----
        final String[] uaResult = {null};

        // Fetches a server-chosen user agent on a worker thread. Response lines are joined without
        // separators and trimmed. On any exception currentUserAgent keeps the default read above
        // and the WebView setting is left as it was.
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                URL url = new URL(APP_API_URL + "?action=userAgent");

                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod("GET");
                // The device headers go on this request too, so the server can choose a user agent
                // per device.
                addAndroidIdHeader(con);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream())
                );

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }

                in.close();

                // Save raw UA
                uaResult[0] = response.toString().trim();
                currentUserAgent = uaResult[0];

                // WebSettings are changed on the UI thread. Pages that load before this runs are
                // requested with the earlier user agent.
                runOnUiThread(() -> s.setUserAgentString(uaResult[0]));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }).start();

        s.setUserAgentString(uaResult[0]);

        // Safe browsing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(true);
        }

        // Reduce WebView/system chrome overhead (best-effort)
        try {
            s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception ignored) {
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setLayerType(View.LAYER_TYPE_NONE, null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame http or https navigations to the app's host family are taken
                // over. Subframes, other schemes and foreign hosts keep WebView's default handling
                // and get no device headers.
                if (request == null || !request.isForMainFrame() || !isHttpRequest(request) || !shouldSendAndroidIdHeader(request.getUrl().toString())) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // WebView adds no custom headers to link navigations, so the same URL is reloaded
                // with the identity headers and the original navigation is cancelled by returning
                // true. androidIdHeaders also refreshes the cookies first.
                view.loadUrl(request.getUrl().toString(), androidIdHeaders());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL of the page now loading so the bridge can check its host before
                // handing out the device secret.
                webPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load. It re-injects identity into each new page on the
                // app's hosts and replays any pending update offer, so a page loaded after the
                // check still learns about it.
                webPageReady = true;
                if (shouldSendAndroidIdHeader(url)) {
                    exposeAndroidIdToWeb(view);
                }
                if (latestAvailableUpdateInfo != null) {
                    dispatchUpdateAvailable(latestAvailableUpdateInfo);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Return a 1x1 black bitmap to suppress the default video placeholder
                Bitmap poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                poster.eraseColor(Color.BLACK);
                return poster;
            }
        });

        // These are the global names the page script calls: window.Android, window.AndroidInfo and
        // window.AndroidStreamResolver. AndroidStreamResolver is what the injected stream patch
        // looks for before resolving URLs.
        webView.addJavascriptInterface(new PermissionInterface(), "Android");
        webView.addJavascriptInterface(new AndroidInfoInterface(), "AndroidInfo");
        webView.addJavascriptInterface(new StreamResolverInterface(), "AndroidStreamResolver");
        webView.addJavascriptInterface(new UpdateInterface(), "AndroidUpdate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }

        // Lets the page close the app when its own back handling has nothing left to do.
        // finishAffinity ends every activity in this task and must run on the UI thread.
        webView.addJavascriptInterface(
                new Object() {
                    @JavascriptInterface
                    public void onBackPressedFromWeb() {
                        runOnUiThread(() -> finishAffinity());
                    }
                },
                "NativeInterface"
        );
    }

    private void continueStartup() {
        // Guard against a second call; the start page is loaded at most once through this path.
        if (startupContinued) {
            return;
        }

        startupContinued = true;
        // askPermission only checks the current grant and never shows the system prompt. The
        // prompt is shown only when the page calls retryPermission.
        askPermission(Manifest.permission.READ_PHONE_STATE, REQ_PHONE_STATE);
    }

    private void startPeriodicUpdateChecks() {
        if (updateChecksStarted) {
            return;
        }

        updateChecksStarted = true;
        // Only the first check is posted here; periodicUpdateCheck reposts itself after that.
        updateHandler.postDelayed(periodicUpdateCheck, UPDATE_INITIAL_DELAY_MS);
    }

    private void checkForUpdateInBackground(boolean notifyWhenCurrent) {
        // Only one fetch runs at a time. A page-requested check that arrives during a periodic
        // check returns here without sending even the checking event.
        if (updateCheckInProgress) {
            return;
        }

        updateCheckInProgress = true;

        if (notifyWhenCurrent) {
            // notifyWhenCurrent is true only for checks requested by the page. Periodic checks
            // stay silent unless an update is found.
            dispatchUpdateEvent("pelretra:updateChecking", new JSONObject());
        }

        new Thread(() -> {
            UpdateInfo updateInfo = fetchUpdateInfo();

            runOnUiThread(() -> {
                // The flag is cleared on the UI thread, the same thread that set it, so the guard
                // above never sees a half-finished state.
                updateCheckInProgress = false;

                if (updateInfo != null) {
                    // The interval changes only when the fetch parsed successfully; a failed fetch
                    // keeps the previous value.
                    updateCheckIntervalMs = normalizeUpdateCheckInterval(updateInfo.checkIntervalMs);
                }

                // Example: server "1.10" against "1.05" gives parts [1,10] and [1,5], so the
                // update is offered; server "1.05" compares equal and is not. A failed fetch
                // (null) also falls through to the up-to-date message when notifyWhenCurrent is
                // set.
                if (updateInfo != null
                        && compareVersions(updateInfo.version, APP_VERSION) > 0
                        && updateInfo.apkUrl != null
                        && !updateInfo.apkUrl.isEmpty()) {
                    latestAvailableUpdateInfo = updateInfo;
                    dispatchUpdateAvailable(updateInfo);
                    return;
                }

                if (notifyWhenCurrent) {
                    dispatchUpdateEvent("pelretra:updateCurrent", updateStatusJson("App is up to date."));
                }
            });
        }).start();
    }

    /**
     * Runs on a worker thread. Returns null on a non-2xx status, unparsable JSON, any I/O
     * exception, or a response lacking either a version or a download URL.
     */
    private UpdateInfo fetchUpdateInfo() {
        HttpURLConnection con = null;
        BufferedReader in = null;

        try {
            con = (HttpURLConnection) new URL(UPDATE_API_URL).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("GET");
            addAndroidIdHeader(con);

            int status = con.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }

            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null) {
                response.append(line);
            }

            JSONObject json = new JSONObject(response.toString());
            // optString returns "" for absent keys, so firstNonEmpty picks the first populated key
            // among the alternative spellings the server may use.
            String version = firstNonEmpty(
                    json.optString("version"),
                    json.optString("versionName"),
                    json.optString("latestVersion"),
                    json.optString("latest_version")
            );
            String apkUrl = firstNonEmpty(
                    json.optString("apk_url"),
                    json.optString("apkUrl"),
                    json.optString("download_url"),
                    json.optString("downloadUrl"),
                    json.optString("url")
            );
            String message = firstNonEmpty(
                    json.optString("message"),
                    json.optString("notes"),
                    "A new version is available."
            );
            // Nested defaults: "required" falls back to "force", then "mandatory", and finally
            // true when none is present.
            boolean required = json.optBoolean(
                    "required",
                    json.optBoolean("force", json.optBoolean("mandatory", true))
            );
            // The raw value is kept here; clamping happens later in normalizeUpdateCheckInterval,
            // so toJson reports the unclamped server value.
            long checkIntervalMs = json.optLong(
                    "check_interval_ms",
                    json.optLong("checkIntervalMs", UPDATE_CHECK_INTERVAL_MS)
            );

            if (version.isEmpty() || apkUrl.isEmpty()) {
                return null;
            }

            return new UpdateInfo(version, apkUrl, message, required, checkIntervalMs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the first argument that is not blank, trimmed. Example: ("", "  ", " 1.2 ") gives
     * "1.2". When every value is blank or null it returns "".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }

        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }

        return "";
    }

    /**
     * Zero or negative falls back to 30 minutes. Anything else is clamped to between one minute
     * and 24 hours. Example: 10000 becomes 60000, and 172800000 (48 h) becomes 86400000.
     */
    private long normalizeUpdateCheckInterval(long checkIntervalMs) {
        if (checkIntervalMs <= 0) {
            return UPDATE_CHECK_INTERVAL_MS;
        }

        return Math.max(60 * 1000L, Math.min(checkIntervalMs, 24 * 60 * 60 * 1000L));
    }

    /**
     * Compares segment by segment as integers, padding the shorter list with zeros. So "1.2"
     * equals "1.2.0", "1.10" is newer than "1.9", and "1.05" equals "1.5" because each segment is
     * parsed as a number.
     */
    private int compareVersions(String first, String second) {
        int[] firstParts = versionParts(first);
        int[] secondParts = versionParts(second);
        int length = Math.max(firstParts.length, secondParts.length);

        for (int i = 0; i < length; i++) {
            int firstPart = i < firstParts.length ? firstParts[i] : 0;
            int secondPart = i < secondParts.length ? secondParts[i] : 0;
            if (firstPart != secondPart) {
                return firstPart > secondPart ? 1 : -1;
            }
        }

        return 0;
    }

    private int[] versionParts(String version) {
        if (version == null) {
            return new int[] { 0 };
        }

        // Drops every character except digits and dots. Example: "v1.06-beta" becomes "1.06" and
        // parses to [1,6]. Empty segments, as in "1..2", become 0, and a segment too large for an
        // int also becomes 0 through the catch.
        String clean = version.trim().replaceAll("[^0-9.]", "");
        if (clean.isEmpty()) {
            return new int[] { 0 };
        }

        String[] pieces = clean.split("\\.");
        int[] parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try {
                parts[i] = pieces[i].isEmpty() ? 0 : Integer.parseInt(pieces[i]);
            } catch (Exception ignored) {
                parts[i] = 0;
            }
        }
        return parts;
    }

    private void downloadAndInstallUpdate(String apkUrl) {
        // Stored before the permission check so onResume can retry the download and error payloads
        // can report the URL.
        pendingUpdateApkUrl = apkUrl;

        // Opens this package's "install unknown apps" settings screen and stops. The download
        // resumes from onResume once the permission is granted.
        if (!canInstallUnknownApps()) {
            waitingForInstallPermission = true;
            dispatchUpdateEvent("pelretra:updateInstallPermissionRequired", updateStatusJson("Allow this app to install updates, then return to PelreTra."));

            Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            permissionIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(permissionIntent);
            return;
        }

        // The first event carries zeros for percent and byte counts, since the size is not known
        // until the connection opens.
        dispatchUpdateEvent("pelretra:updateDownloadStarted", updateDownloadJson(apkUrl, 0, 0, 0));

        new Thread(() -> {
            try {
                File apkFile = downloadApk(apkUrl);

                runOnUiThread(() -> {
                    // Runs on the UI thread. The finished event reports 100 whatever the last
                    // progress event said, then the installer is opened.
                    dispatchUpdateEvent("pelretra:updateDownloadFinished", updateDownloadJson(apkUrl, 100, 0, 0));
                    installApk(apkFile);
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure from downloadApk, including a non-2xx status or directory creation
                // failure, reaches the page as an updateError with the exception message.
                runOnUiThread(() -> dispatchUpdateEvent("pelretra:updateError", updateErrorJson(e.getMessage())));
            }
        }).start();
    }

    /**
     * Accepts the exact URL last advertised by the server, whatever its host or scheme. Otherwise
     * it accepts only https URLs on the app's host family. For example, an http URL on the app's
     * host is refused unless it was the advertised one.
     */
    private boolean isKnownUpdateApkUrl(String url) {
        if (latestAvailableUpdateInfo != null && url.equals(latestAvailableUpdateInfo.apkUrl)) {
            return true;
        }

        return url.toLowerCase().startsWith("https://") && shouldSendAndroidIdHeader(url);
    }

    private boolean canInstallUnknownApps() {
        // Below API 26 there is no per-app install permission to query, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Writes to updates/ under the app-specific external files directory and replaces the same
     * file name each time, so only the latest download is kept.
     */
    private File downloadApk(String apkUrl) throws Exception {
        HttpURLConnection con = null;
        InputStream input = null;
        FileOutputStream output = null;

        try {
            con = (HttpURLConnection) new URL(apkUrl).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("GET");
            addAndroidIdHeader(con);

            int status = con.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("APK download failed with HTTP " + status);
            }

            File updateDir = new File(getExternalFilesDir(null), "updates");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                throw new Exception("Could not create update directory");
            }

            File apkFile = new File(updateDir, UPDATE_APK_FILE_NAME);
            // getContentLength returns -1 when the server sends no usable length; the percent
            // logic below depends on that value.
            int totalBytes = con.getContentLength();
            input = con.getInputStream();
            output = new FileOutputStream(apkFile, false);

            byte[] buffer = new byte[8192];
            int read;
            long downloadedBytes = 0;
            int lastPercent = -1;

            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloadedBytes += read;

                // Example: with 2000000 total bytes, the first 8192-byte chunk gives 0 percent,
                // and one event is sent each time the integer percent changes. With an unknown
                // length percent is -1 on every chunk, which equals the starting lastPercent, so
                // no progress events are sent in that case.
                int percent = totalBytes > 0 ? (int) ((downloadedBytes * 100L) / totalBytes) : -1;
                if (percent != lastPercent && (percent == -1 || percent - lastPercent >= 1 || percent == 100)) {
                    // Copied into effectively final locals so the lambda captures this iteration's
                    // values and not the changing loop variables.
                    int reportedPercent = percent;
                    long reportedDownloadedBytes = downloadedBytes;
                    int reportedTotalBytes = totalBytes;
                    runOnUiThread(() -> dispatchUpdateEvent(
                            "pelretra:updateProgress",
                            updateDownloadJson(apkUrl, reportedPercent, reportedDownloadedBytes, reportedTotalBytes)
                    ));
                    lastPercent = percent;
                }
            }

            // Streams are closed in the finally block; any close failure there is swallowed, so
            // only exceptions from the transfer itself reach the caller.
            output.flush();
            return apkFile;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs on the UI thread after a successful download. A missing file is reported to the page
     * instead of opening the installer.
     */
    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            dispatchUpdateEvent("pelretra:updateError", updateErrorJson("Downloaded APK was not found."));
            return;
        }

        // The authority must match a FileProvider declared in the manifest as package name plus
        // ".fileprovider"; otherwise getUriForFile throws an IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                apkFile
        );

        // The content URI needs FLAG_GRANT_READ_URI_PERMISSION so the package installer can read
        // the APK. NEW_TASK launches the installer in its own task.
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        dispatchUpdateEvent("pelretra:updateInstallStarted", updateStatusJson("Opening installer."));
        startActivity(installIntent);
    }

    private void dispatchUpdateAvailable(UpdateInfo updateInfo) {
        dispatchUpdateEvent("pelretra:updateAvailable", updateInfo.toJson(APP_VERSION));
    }

    /**
     * Events other than updateError are dropped until the first page has finished loading. The
     * detail object's JSON text is pasted in directly as a JavaScript object literal, while the
     * event name is quoted through toJavascriptString.
     */
    private void dispatchUpdateEvent(String eventName, JSONObject detail) {
        if (webView == null || detail == null) {
            return;
        }

        if (!webPageReady && !"pelretra:updateError".equals(eventName)) {
            return;
        }

        String safeEventName = toJavascriptString(eventName);

        // Fires a window CustomEvent, then also calls an optional onNativeEvent hook on the page's
        // update object if one exists. Any error thrown by that hook is caught inside the page.
        String js = "(function(){" +
                "var detail=" + detail.toString() + ";" +
                "var eventName=" + safeEventName + ";" +
                "window.dispatchEvent(new CustomEvent(eventName,{detail:detail}));" +
                "if(window.PelreTraUpdate&&typeof window.PelreTraUpdate.onNativeEvent==='function'){" +
                "try{window.PelreTraUpdate.onNativeEvent(eventName,detail);}catch(e){}" +
                "}" +
                "})();";

        webView.evaluateJavascript(js, null);
    }

    /**
     * Payload for the download started, progress and finished events. A put failure is swallowed,
     * leaving the keys added so far.
     */
    private JSONObject updateDownloadJson(String apkUrl, int percent, long downloadedBytes, long totalBytes) {
        JSONObject json = new JSONObject();
        try {
            json.put("currentVersion", APP_VERSION);
            json.put("apkUrl", apkUrl);
            json.put("percent", percent);
            json.put("downloadedBytes", downloadedBytes);
            json.put("totalBytes", totalBytes);
        } catch (Exception ignored) {
        }
        return json;
    }

    private JSONObject updateStatusJson(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("currentVersion", APP_VERSION);
            json.put("message", message);
        } catch (Exception ignored) {
        }
        return json;
    }

    private JSONObject updateErrorJson(String message) {
        // Adds pendingUpdateApkUrl. When that is null, org.json's put removes the key instead of
        // storing null, so the page sees no apkUrl field.
        JSONObject json = updateStatusJson(message == null ? "Update failed." : message);
        try {
            json.put("apkUrl", pendingUpdateApkUrl);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Immutable result of one update fetch. checkIntervalMs is stored as the server sent it,
     * before clamping.
     */
    private static class UpdateInfo {
        final String version;
        final String apkUrl;
        final String message;
        final boolean required;
        final long checkIntervalMs;

        UpdateInfo(String version, String apkUrl, String message, boolean required, long checkIntervalMs) {
            this.version = version;
            this.apkUrl = apkUrl;
            this.message = message;
            this.required = required;
            this.checkIntervalMs = checkIntervalMs;
        }

        JSONObject toJson(String currentVersion) {
            JSONObject json = new JSONObject();
            try {
                json.put("currentVersion", currentVersion);
                json.put("version", version);
                json.put("apkUrl", apkUrl);
                json.put("message", message);
                json.put("required", required);
                json.put("checkIntervalMs", checkIntervalMs);
            } catch (Exception ignored) {
            }
            return json;
        }
    }

    /**
     * Methods run on WebView's bridge thread. Anything that touches update state or the WebView is
     * posted to the UI thread, while the two getters read fields directly.
     */
    public class UpdateInterface {

        @JavascriptInterface
        public String getCurrentVersion() {
            return APP_VERSION;
        }

        @JavascriptInterface
        public long getCheckIntervalMs() {
            return updateCheckIntervalMs;
        }

        @JavascriptInterface
        public void checkNow() {
            // Page-initiated checks report the checking, current, available or error outcome back
            // to the page.
            runOnUiThread(() -> checkForUpdateInBackground(true));
        }

        @JavascriptInterface
        public void downloadLatest() {
            // Downloads only what the last check advertised; before any newer version has been
            // found it reports an error.
            runOnUiThread(() -> {
                if (latestAvailableUpdateInfo != null) {
                    downloadAndInstallUpdate(latestAvailableUpdateInfo.apkUrl);
                } else {
                    dispatchUpdateEvent("pelretra:updateError", updateErrorJson("No update is available yet."));
                }
            });
        }

        @JavascriptInterface
        public void downloadAndInstall(String apkUrl) {
            runOnUiThread(() -> {
                // The URL is trimmed before the allow check, so surrounding whitespace from the
                // page does not cause a rejection.
                if (apkUrl != null && !apkUrl.trim().isEmpty()) {
                    String requestedUrl = apkUrl.trim();
                    if (isKnownUpdateApkUrl(requestedUrl)) {
                        downloadAndInstallUpdate(requestedUrl);
                    } else {
                        dispatchUpdateEvent("pelretra:updateError", updateErrorJson("Update URL is not allowed."));
                    }
                } else {
                    dispatchUpdateEvent("pelretra:updateError", updateErrorJson("Missing APK URL."));
                }
            });
        }
    }

// JavaScript interface that lets the web page retry the phone state permission request
    public class PermissionInterface {
        /**
         * If the permission is already granted, or not needed on this device, the start page loads
         * directly; otherwise the system prompt is shown and onRequestPermissionsResult continues
         * from there.
         */
        @JavascriptInterface
        public void retryPermission() {
            runOnUiThread(() ->
                    requestPermissionFromWeb(Manifest.permission.READ_PHONE_STATE, REQ_PHONE_STATE)
            );
        }
    }

    /**
     * Read-only device details for the page. Every value comes from the same helpers that build
     * nativeDeviceInfoJson, so the two always agree.
     */
    public class AndroidInfoInterface {
        @JavascriptInterface
        public String getDeviceId() {
            // Returned to any page, unlike the secret below.
            return getAndroidId();
        }

        @JavascriptInterface
        public String getDeviceSecret() {
            // The secret is returned only while the current page's host is in the app's host
            // family. Before any page has started, webPageUrl is null, URL parsing throws, and ""
            // is returned.
            return shouldSendAndroidIdHeader(webPageUrl) ? main.this.getDeviceSecret() : "";
        }

        @JavascriptInterface
        public String getAppVersion() {
            return getNativeAppVersion();
        }

        @JavascriptInterface
        public String getPlatform() {
            return RUNTIME_PLATFORM;
        }

        @JavascriptInterface
        public String getOsName() {
            return "Android";
        }

        @JavascriptInterface
        public String getOsVersion() {
            return cleanBuildValue(Build.VERSION.RELEASE);
        }

        @JavascriptInterface
        public int getSdkInt() {
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public String getManufacturer() {
            return getNativeManufacturer();
        }

        @JavascriptInterface
        public String getBrand() {
            return getNativeBrand();
        }

        @JavascriptInterface
        public String getModel() {
            return getNativeModel();
        }

        @JavascriptInterface
        public String getDeviceName() {
            return getNativeDeviceName();
        }

        @JavascriptInterface
        public String getDeviceType() {
            return getNativeDeviceType();
        }

        @JavascriptInterface
        public boolean isTv() {
            return isTelevisionDevice();
        }

        @JavascriptInterface
        public String getWebViewVersion() {
            return getNativeWebViewVersion();
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            // Rebuilds the JSON on every call, so values such as the TV check reflect the current
            // configuration.
            return nativeDeviceInfoJson().toString();
        }
    }

    public class StreamResolverInterface {
        @JavascriptInterface
        public String resolve(String url) {
            // Blocking network call made on the bridge thread; the page's script waits until
            // resolve returns.
            return resolveInitialStreamRedirect(url);
        }
    }

private void askPermission(String permission, int requestCode) {
        // Devices without telephony skip the check and load the start page directly.
        if (!isRuntimePermissionRequired(permission)) {
            initWebApp();
            return;
        }

        // A missing grant shows the server's no-permission page instead of prompting the user.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            showNoPermissionPage();
        } else {
            initWebApp();
        }
    }

    private void requestPermissionFromWeb(String permission, int requestCode) {
        if (!isRuntimePermissionRequired(permission)
                || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            initWebApp();
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[] { permission },
                requestCode
        );
    }

    private void showNoPermissionPage() {
        if (webView != null) {
            // Loaded with the identity headers so the server can still identify the device on this
            // page.
            webView.loadUrl(APP_BASE_URL + "no_permission.php", androidIdHeaders());
        }
    }

    private boolean isRuntimePermissionRequired(String permission) {
        // Only READ_PHONE_STATE is special-cased; every other permission is treated as required.
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }

        return true;
    }

    /**
     * Cached after the first non-empty read; an empty or null result is retried on the next call.
     * Callers always receive a non-null string.
     */
    private String getAndroidId() {
        if (androidId == null || androidId.isEmpty()) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId == null ? "" : androidId;
    }

    /**
     * Generated once and then reused. 32 random bytes in URL-safe Base64 without padding give a
     * 43-character string. apply() writes to disk asynchronously, but later reads in this process
     * already see the value.
     */
    private String getDeviceSecret() {
        SharedPreferences prefs = getSharedPreferences(DEVICE_PREFS, MODE_PRIVATE);
        String existing = prefs.getString(DEVICE_SECRET_PREF, "");
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }

        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String generated = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        prefs.edit().putString(DEVICE_SECRET_PREF, generated).apply();
        return generated;
    }

    /**
     * Turns runs of control characters into spaces, collapses whitespace and trims. Example:
     * "Model\tX  " becomes "Model X". Null becomes "".
     */
    private String cleanBuildValue(String value) {
        if (value == null) {
            return "";
        }

        return value.replaceAll("[\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
    }

    private String getNativeAppVersion() {
        // APP_VERSION is a non-empty constant, so the package versionName fallback is used only if
        // that constant is emptied.
        String injectedVersion = cleanBuildValue(APP_VERSION);
        if (!injectedVersion.isEmpty()) {
            return injectedVersion;
        }

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo == null ? "" : cleanBuildValue(packageInfo.versionName);
        } catch (Exception ignored) {
            return "";
        }
    }

    private String getNativeManufacturer() {
        return cleanBuildValue(Build.MANUFACTURER);
    }

    private String getNativeBrand() {
        return cleanBuildValue(Build.BRAND);
    }

    private String getNativeModel() {
        return cleanBuildValue(Build.MODEL);
    }

    /**
     * Example: manufacturer "acme" and model "Box 2" give "Acme Box 2". Model "ACME Box" already
     * starts with the manufacturer (case-insensitive) and is returned unchanged. An empty model
     * returns the manufacturer alone.
     */
    private String getNativeDeviceName() {
        String manufacturer = getNativeManufacturer();
        String model = getNativeModel();

        if (model.isEmpty()) {
            return manufacturer;
        }

        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }

        String niceManufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
        return niceManufacturer + " " + model;
    }

    /**
     * Three tiers, and a failure in any of them falls through to the next. The leanback or
     * television feature means yes. If the UiModeManager is present, its mode type is the final
     * answer. The configuration's uiMode is used only if that service is missing.
     */
    private boolean isTelevisionDevice() {
        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || packageManager.hasSystemFeature("android.hardware.type.television")) {
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            Object uiModeService = getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeService instanceof android.app.UiModeManager) {
                return ((android.app.UiModeManager) uiModeService).getCurrentModeType()
                        == Configuration.UI_MODE_TYPE_TELEVISION;
            }
        } catch (Exception ignored) {
        }

        try {
            return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Order: TV detection, then any device without a touchscreen is also "tv", then a large or
     * xlarge screen layout is "tablet", and everything else is "phone".
     */
    private String getNativeDeviceType() {
        if (isTelevisionDevice()) {
            return "tv";
        }

        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                return "tv";
            }
        } catch (Exception ignored) {
        }

        try {
            int screenSize = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return "tablet";
            }
        } catch (Exception ignored) {
        }

        return "phone";
    }

    private String getNativeWebViewVersion() {
        // getCurrentWebViewPackage exists only from API 26, so older devices report an empty
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            return webViewPackage == null ? "" : cleanBuildValue(webViewPackage.versionName);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Snake_case keys sent both through getDeviceInfo and as a global object injected into each
     * page.
     */
    private JSONObject nativeDeviceInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("runtime", "android_app");
            json.put("platform", RUNTIME_PLATFORM);
            json.put("os_name", "Android");
            json.put("os_version", cleanBuildValue(Build.VERSION.RELEASE));
            json.put("sdk_int", Build.VERSION.SDK_INT);
            json.put("app_version", getNativeAppVersion());
            json.put("device_type", getNativeDeviceType());
            json.put("device_manufacturer", getNativeManufacturer());
            json.put("device_brand", getNativeBrand());
            json.put("device_model", getNativeModel());
            json.put("device_name", getNativeDeviceName());
            json.put("device", cleanBuildValue(Build.DEVICE));
            json.put("product", cleanBuildValue(Build.PRODUCT));
            json.put("hardware", cleanBuildValue(Build.HARDWARE));
            json.put("board", cleanBuildValue(Build.BOARD));
            json.put("browser_name", "Android WebView");
            json.put("browser_version", getNativeWebViewVersion());
            json.put("is_tv", isTelevisionDevice());
        } catch (Exception ignored) {
        }
        return json;
    }

    private Map<String, String> androidIdHeaders() {
        // Refreshes the identity cookies before every header-bearing WebView load, so cookies and
        // headers always carry the same id and secret.
        syncDeviceIdentityCookies();
        Map<String, String> headers = new HashMap<>();
        headers.put(ANDROID_ID_HEADER, getAndroidId());
        headers.put(DEVICE_SECRET_HEADER, getDeviceSecret());
        return headers;
    }

    /**
     * Plain HttpURLConnection requests do not use WebView's CookieManager, so these requests
     * identify the device by headers only.
     */
    private void addAndroidIdHeader(HttpURLConnection con) {
        con.setRequestProperty(ANDROID_ID_HEADER, getAndroidId());
        con.setRequestProperty(DEVICE_SECRET_HEADER, getDeviceSecret());
    }

    private void syncDeviceIdentityCookies() {
        String id = getAndroidId();
        // With no id available nothing is written, so the server never receives an empty id
        // cookie.
        if (id.isEmpty()) {
            return;
        }

        String secret = getDeviceSecret();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled so frames and requests from the app's other subdomains
        // also carry the identity.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The id cookie is set on both https and http origins, with Secure only on the https ones.
        // The Domain attribute shares it with every subdomain of the base domain.
        String value = ANDROID_ID_HEADER + "=" + id + "; Domain=.streamhub.example; Path=/";
        cookieManager.setCookie("https://streamhub.example", value + "; SameSite=Lax; Secure");
        cookieManager.setCookie("https://app.streamhub.example/", value + "; SameSite=Lax; Secure");
        cookieManager.setCookie("https://vod.streamhub.example", value + "; SameSite=Lax; Secure");
        cookieManager.setCookie("http://streamhub.example", value + "; SameSite=Lax");
        cookieManager.setCookie("http://vod.streamhub.example", value + "; SameSite=Lax");

        // The secret cookie is written only for https origins and always with Secure.
        String secretValue = DEVICE_SECRET_COOKIE + "=" + secret + "; Domain=.streamhub.example; Path=/";
        cookieManager.setCookie("https://streamhub.example", secretValue + "; SameSite=Lax; Secure");
        cookieManager.setCookie("https://app.streamhub.example/", secretValue + "; SameSite=Lax; Secure");
        cookieManager.setCookie("https://vod.streamhub.example", secretValue + "; SameSite=Lax; Secure");

        // Persists the cookies immediately, so they are not lost if the process dies before the
        // next automatic sync.
        cookieManager.flush();
    }

    private boolean isHttpRequest(WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A host matches only if it equals the base domain or ends with a dot followed by it. A host
     * that merely ends with the same letters, without the dot, is rejected. Null or unparsable
     * URLs give false.
     */
    private boolean shouldSendAndroidIdHeader(String url) {
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (host == null) {
                return false;
            }

            host = host.toLowerCase();
            return "streamhub.example".equals(host) || host.endsWith(".streamhub.example");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs after every finished page on the app's hosts. The globals and localStorage entries are
     * rewritten each time, but the request patch below installs once per page context because of
     * the window flag.
     */
    private void exposeAndroidIdToWeb(WebView view) {
        if (view == null) {
            return;
        }

        String safeAndroidId = toJavascriptString(getAndroidId());
        String safeDeviceSecret = toJavascriptString(getDeviceSecret());
        // Inserted unquoted because JSONObject.toString already produces a valid JavaScript object
        // literal.
        String safeNativeDeviceInfo = nativeDeviceInfoJson().toString();
        String safeAppVersion = toJavascriptString(APP_VERSION);
        String safeDeviceSecretKey = toJavascriptString(DEVICE_SECRET_COOKIE);
        String safeDeviceIdHeader = toJavascriptString(ANDROID_ID_HEADER);

        // The patched fetch, XMLHttpRequest.open, the media src setter and setAttribute all pass
        // first-stream URLs through AndroidStreamResolver.resolve. The page then requests the
        // redirect target directly. Segment and media file requests pass through unchanged.
        String js = "(function(){"
                + "window.PELRETRA_ANDROID_ID=" + safeAndroidId + ";"
                + "window.PELRETRA_ANDROID_DEVICE_SECRET=" + safeDeviceSecret + ";"
                + "window.PELRETRA_APP_VERSION=" + safeAppVersion + ";"
                + "try{window.PELRETRA_NATIVE_DEVICE_INFO=" + safeNativeDeviceInfo + ";}catch(e){}"
                + "window.PELRETRA_UPDATE_CHECK_INTERVAL_MS=" + updateCheckIntervalMs + ";"
+ "try{localStorage.setItem('DEVICEID'," + safeAndroidId + ");}catch(e){}"
                + "try{localStorage.setItem(" + safeDeviceSecretKey + "," + safeDeviceSecret + ");}catch(e){}"
                + "if(window.__pelreTraDeviceIdStreamPatchInstalled){return;}"
                + "window.__pelreTraDeviceIdStreamPatchInstalled=true;"
                + "var headerName=" + safeDeviceIdHeader + ";"
                + "function isPelreTraUrl(url){"
                + "try{var target=new URL(String(url||''),window.location.href);var host=target.hostname.toLowerCase();return host==='streamhub.example'||host.endsWith('.streamhub.example');}"
                + "catch(e){return false;}"
                + "}"
                + "function isFirstStreamRequest(url){"
                + "var normalized=String(url||'').toLowerCase();"
                + "if(!isPelreTraUrl(normalized)){return false;}"
                + "if(/\\.(ts|m4s|mp4|webm|mkv|mov|aac|m4a|mp3|vtt|srt|key)(\\?|$)/.test(normalized)){return false;}"
                + "return normalized.indexOf('.m3u8')!==-1||normalized.indexOf('/live/')!==-1||normalized.indexOf('/movie/')!==-1||normalized.indexOf('/serie/')!==-1||normalized.indexOf('/twitch/')!==-1;"
                + "}"
                + "function resolveStreamUrl(url){"
                + "if(!isFirstStreamRequest(url)||!window.AndroidStreamResolver){return url;}"
                + "try{return window.AndroidStreamResolver.resolve(String(url))||url;}catch(e){return url;}"
                + "}"
                + "var nativeFetch=window.fetch;"
                + "if(nativeFetch){"
                + "window.fetch=function(input,init){"
                + "init=init||{};"
                + "var requestUrl=(typeof input==='string')?input:((input&&input.url)?input.url:'');"
                + "if(isFirstStreamRequest(requestUrl)){var resolvedUrl=resolveStreamUrl(requestUrl);if(typeof input==='string'){input=resolvedUrl;}else if(input&&input.url&&resolvedUrl!==input.url){input=new Request(resolvedUrl,input);}}"
                + "return nativeFetch.call(this,input,init);"
                + "};"
                + "}"
                + "if(window.XMLHttpRequest){"
                + "var nativeOpen=XMLHttpRequest.prototype.open;"
                + "XMLHttpRequest.prototype.open=function(method,url){"
                + "arguments[1]=resolveStreamUrl(url);"
                + "return nativeOpen.apply(this,arguments);"
                + "};"
                + "}"
                + "function patchSrc(proto){"
                + "var descriptor=Object.getOwnPropertyDescriptor(proto,'src');"
                + "if(descriptor&&descriptor.set){"
                + "Object.defineProperty(proto,'src',{get:descriptor.get,set:function(value){descriptor.set.call(this,resolveStreamUrl(value));}});"
                + "}"
                + "var nativeSetAttribute=proto.setAttribute;"
                + "if(nativeSetAttribute){"
                + "proto.setAttribute=function(name,value){"
                + "if(String(name).toLowerCase()==='src'){value=resolveStreamUrl(value);}"
                + "return nativeSetAttribute.call(this,name,value);"
                + "};"
                + "}"
                + "}"
                + "try{patchSrc(HTMLMediaElement.prototype);}catch(e){}"
                + "try{patchSrc(HTMLSourceElement.prototype);}catch(e){}"
                + "})();";
        // Executed asynchronously on the page; the result callback is not needed.
        view.evaluateJavascript(js, null);
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Example: a"b becomes "a\"b" with its surrounding quotes. Null becomes an empty
     * string literal.
     */
    private String toJavascriptString(String value) {
        if (value == null) {
            return "\"\"";
        }

        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r") + "\"";
    }

    private void restartApp() {
        // Relaunches this package's launcher activity; CLEAR_TOP brings an existing instance to
        // the top instead of stacking a new one.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private String resolveInitialStreamRedirect(String url) {
        // Non-stream URLs and foreign hosts are returned untouched, without any network request.
        if (!isInitialStreamUrl(url) || !shouldSendAndroidIdHeader(url)) {
            return url;
        }

        HttpURLConnection con = null;
        try {
            URL streamUrl = new URL(url);
            con = (HttpURLConnection) streamUrl.openConnection();
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            // Redirects are not followed, so the Location header of the first hop can be read.
            // Only the status and headers are used; the body is never read.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("GET");
            addAndroidIdHeader(con);
            // Sends the same user agent as the WebView, so the server treats this probe like the
            // page's own request.
            if (currentUserAgent != null && !currentUserAgent.isEmpty()) {
                con.setRequestProperty("User-Agent", currentUserAgent);
            }

            int status = con.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = con.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    // A relative Location is resolved against the original URL. Example:
                    // "/v/1.m3u8" returned for an https stream URL becomes an absolute https URL
                    // on the same host. Any non-3xx status or error falls back to the original
                    // URL.
                    return new URL(streamUrl, location).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return url;
    }

    private boolean isInitialStreamUrl(String url) {
        if (url == null) {
            return false;
        }

        String normalized = url.toLowerCase();
        // Media segments and subtitle or key files are excluded even under /live/. Example:
        // ".../live/a/b.ts?x=1" gives false, while ".../live/a/index.m3u8?t=1" gives true.
        if (normalized.matches(".*\\.(ts|m4s|mp4|webm|mkv|mov|aac|m4a|mp3|vtt|srt|key)(\\?.*)?$")) {
            return false;
        }

        return normalized.contains(".m3u8")
                || normalized.contains("/live/")
                || normalized.contains("/movie/")
                || normalized.contains("/serie/")
                || normalized.contains("/twitch/");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // On a device without telephony the start page loads whatever the result. Otherwise the
        // first grant result decides, and an empty result array (a cancelled prompt) shows the
        // no-permission page.
        if (requestCode == REQ_PHONE_STATE && !isRuntimePermissionRequired(Manifest.permission.READ_PHONE_STATE)) {
            initWebApp();
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initWebApp();
        } else {
            showNoPermissionPage();
        }
    }

    private void initWebApp() {
        TelephonyManager tm = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wInfo = wm.getConnectionInfo();

        androidId = getAndroidId();

        try {
            // The id travels both as the query parameter and in the headers. The start page
            // therefore gets it even though this load bypasses shouldOverrideUrlLoading.
            String url = APP_BASE_URL + "index.php?id=" + androidId;
            webView.loadUrl(url, androidIdHeaders());

        } catch (Exception e) {
            e.printStackTrace();
            // Shows a minimal inline message when loadUrl throws; ordinary network failures are
            // reported by WebView itself, not through this catch.
            webView.loadData(
                    "<h2 style='color:white;text-align:center;margin-top:40%;'>No connection available</h2>",
                    "text/html",
                    "UTF-8"
            );
        }
    }

    // Ask the server whether this app has been expired or disabled
    private boolean isAppExpired() {
        // Only an exact body of "expired" or "disabled" (case-insensitive, after trimming) stops
        // the app. Any other body, a non-200 status or a network error lets it start. Lines are
        // trimmed one by one and joined, so whitespace at line breaks is ignored.
        HttpURLConnection con = null;
        BufferedReader in = null;
        boolean expired = false;

        try {
            URL url = new URL(APP_BASE_URL + "beta/check_expiration.php?user=demo_user");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            con.setRequestMethod("GET");
            addAndroidIdHeader(con);

            int status = con.getResponseCode();
            if (status == 200) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line.trim());
                }

                String serverResponse = response.toString().trim().toLowerCase();
                System.out.println("\ud83d\udd0d Server response: " + serverResponse);

                if (serverResponse.equals("expired") || serverResponse.equals("disabled")) {
                    expired = true;
                } else {
                    expired = false;
                }
            } else {
                expired = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            expired = false;
        } finally {
            try {
                if (in != null) in.close();
                if (con != null) con.disconnect();
            } catch (Exception ignored) { }
        }

        return expired;
    }

    private String getUniqueDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wm.getConnectionInfo();

            // The telephony getters need READ_PHONE_STATE and throw a SecurityException without
            // it; the catch then returns ANDROID_ID directly.
            String tmDevice = (tm != null && tm.getDeviceId() != null)
                    ? tm.getDeviceId()
                    : "0";
            String tmSerial = (tm != null && tm.getSimSerialNumber() != null)
                    ? tm.getSimSerialNumber()
                    : "0";
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);

            long mix = ((long) tmDevice.hashCode()) << 32
                    | tmSerial.hashCode();
            UUID uid = new UUID(androidId.hashCode(), mix);
            return androidId;

        } catch (Exception e) {
            return Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private void showExpiredDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("App Disabled");
        builder.setMessage("This app is no longer authorized.\nPlease contact support.");
        // Not cancelable, so back or an outside tap cannot dismiss it; the only way out is the
        // Exit button, which finishes the activity.
        builder.setCancelable(false);

        builder.setPositiveButton("Exit", (dialog, which) -> finish());
        builder.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MENU is consumed here for both press and release, so onKeyDown never sees it. Only the
        // first key-down is forwarded, and auto-repeats are ignored.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                dispatchRemoteKeyToWeb("Menu", "Menu", KeyEvent.KEYCODE_MENU);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds a keydown event on the focused element. keyCode and which are redefined as getters
     * because the KeyboardEvent constructor leaves the legacy codes at 0. A window CustomEvent
     * carrying the same data is dispatched as well.
     */
    private void dispatchRemoteKeyToWeb(String key, String code, int keyCode) {
        if (webView == null) {
            return;
        }

        String safeKey = toJavascriptString(key);
        String safeCode = toJavascriptString(code);
        String js = "(function(){"
                + "var target=document.activeElement||document.body||document;"
                + "if(!target||typeof target.dispatchEvent!=='function'){target=document;}"
                + "var e=new KeyboardEvent('keydown',{key:" + safeKey + ",code:" + safeCode + ",bubbles:true,cancelable:true});"
                + "try{Object.defineProperty(e,'keyCode',{get:function(){return " + keyCode + ";}});}catch(_e){}"
                + "try{Object.defineProperty(e,'which',{get:function(){return " + keyCode + ";}});}catch(_e){}"
                + "try{Object.defineProperty(e,'key',{get:function(){return " + safeKey + ";}});}catch(_e){}"
                + "try{Object.defineProperty(e,'code',{get:function(){return " + safeCode + ";}});}catch(_e){}"
                + "target.dispatchEvent(e);"
                + "window.dispatchEvent(new CustomEvent('pelretra:remote-key',{detail:{key:" + safeKey + ",code:" + safeCode + ",keyCode:" + keyCode + "}}));"
                + "})();";

        webView.evaluateJavascript(js, null);
    }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Se chegar a um comando da tecla MENU no AndroidTV
    Log.d("REMOTE", "KEYCODE = " + keyCode);

    // Reached only for MENU presses that do not pass through dispatchKeyEvent above.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
        dispatchRemoteKeyToWeb("Menu", "Menu", KeyEvent.KEYCODE_MENU);
        return true;
    }

    // Back is always consumed, so the system never finishes the activity from here. The page
    // decides through its handleBackButtonPress and can exit through
    // NativeInterface.onBackPressedFromWeb.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        // chama o JS handleBackButtonPress()
        webView.evaluateJavascript("if(window.handleBackButtonPress) handleBackButtonPress();", null);

        return true;
    }

    return super.onKeyDown(keyCode, event);
}

    @Override
    protected void onDestroy() {
        // Removes pending update checks so the runnable cannot run, or keep a reference to this
        // activity, after it is destroyed.
        updateHandler.removeCallbacks(periodicUpdateCheck);

        // Stop loading and detach the WebView before destroying it.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }
}
