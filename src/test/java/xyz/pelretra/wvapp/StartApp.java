/*
 * Builds main once with a fixed ANDROID_ID while StandInServer serves an empty folder. It then
 * reports whichever screen came up: the title, message and button of the latest dialog if one is
 * showing, otherwise the WebView's last URL and headers.
 */
package xyz.pelretra.wvapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StandInServer;

/**
 * Starts the app as Android's launcher would, against the stand-in server of stubs/, and prints
 * what the screen shows. Not a test: the README's start command runs it by name, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The folder is empty, so every request for a site file gets a 404.
        // Files.createTempDirectory leaves the folder behind after the run.
        Path site = Files.createTempDirectory("site");
        StandInServer server = new StandInServer(site);
        server.start();
        try {
            // the device's own id, which Android gives every device and Robolectric leaves empty
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e7b1d4e36");
            main activity = Robolectric.buildActivity(main.class).setup().get();
            Dialog shown = ShadowDialog.getLatestDialog();
            // getLatestDialog gives null when no dialog was shown, and the instanceof check sends
            // that case to the WebView branch as well.
            if (shown instanceof AlertDialog && shown.isShowing()) {
                AlertDialog dialog = (AlertDialog) shown;
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                System.out.println("Message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                System.out.println("Button: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            } else {
                ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
                System.out.println("WebView loaded: " + webView.getLastLoadedUrl());
                System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
            }
        } finally {
            // Runs in finally, so port 443 is released even when building the activity throws.
            server.stop();
        }
    }
}
