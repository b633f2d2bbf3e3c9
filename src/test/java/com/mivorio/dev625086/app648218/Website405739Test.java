/*
 * Drives the Website405739 activity under Robolectric by calling its WebView client, chrome client
 * and download listener directly instead of loading real pages. Each test starts from a fresh
 * activity built in startScreen, which also captures the WebView and the client the activity
 * installed. Links and downloads that should leave the app are checked through the application
 * shadow's queue of started activities. Permission prompts are checked through the activity
 * shadow. Error dialogs and toasts are checked through the dialog and toast shadows.
 */
package com.mivorio.dev625086.app648218;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Website405739Test {
    private static final String PAGE = "file:///android_asset/Website405739/index.html";
    private static final String OTHER_PAGE = "file:///android_asset/Website405739/about.html";

    private Website405739 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void startScreen() {
        // setup() runs the full create-start-resume sequence, so the activity has already
        // installed its clients and started loading PAGE before any test reads them.
        activity = Robolectric.buildActivity(Website405739.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    // What the WebView hands its client for a link the user taps on the page.
    private static WebResourceRequest request(final String url) {
        // This request always reports a main-frame GET with a user gesture. Because of that, the
        // two error tests differ only in whether the failing URL is the page that was started.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Intent nextStartedActivity() {
        // Each call takes the next queued intent off the queue, and it returns null when nothing
        // was started.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageFromTheAssets() throws Exception {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        try (InputStream in = activity.getAssets().open("Website405739/index.html")) {
            // The "\A" delimiter makes Scanner return the whole stream as one token. The asset
            // must contain a mail link and a geolocation call, because other tests exercise those
            // paths by calling the client directly.
            String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(html.contains("href=\"mailto:"));
            assertTrue(html.contains("navigator.geolocation"));
        }
    }

    @Test
    public void refreshLoadsTheShownPageAgain() {
        // Reporting a page start makes the activity treat OTHER_PAGE as the page now shown, so the
        // refresh should reload it rather than PAGE.
        client.onPageStarted(webView, OTHER_PAGE, null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(OTHER_PAGE, shadowWebView.getLastLoadedUrl());
    }

    private void pressBack() {
        // Sends a complete key press, down and then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        // Two history entries let the WebView go back once. After that step only one entry
        // remains, so the second press should close the activity.
        shadowWebView.pushEntryToHistory(PAGE);
        shadowWebView.pushEntryToHistory(OTHER_PAGE);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailLinkIsHandedToAnotherApp() {
        // Returning true means the activity handles the link itself, so the WebView does not load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:podcasts@example.com")));
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:podcasts@example.com", intent.getDataString());
    }

    @Test
    public void linkNoAppTakesIsToldOnScreen() {
        // With this set, starting an activity that nothing resolves throws instead of being
        // queued. The geo link below therefore fails, and the activity must show a toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("geo:0,0?q=Eiffel+Tower")));
        assertNull(nextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinkStaysInThePageWhileExternalIntentsAreOff() {
        // Returning false leaves the WebView to load the link itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.example.com/")));
        assertNull(nextStartedActivity());
    }

    @Test
    public void downloadIsHandedToAnAppForItsType() {
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        // The activity is expected to pass the URL and MIME type on as a VIEW intent.
        shadowWebView.getDownloadListener().onDownloadStart("https://www.example.com/notes.pdf", "agent", "attachment", "application/pdf", 1024);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/notes.pdf", intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    /**
     * Records what the chrome client passes back to the page. While allowed stays null, the
     * callback has not been invoked yet.
     */
    private static final class Answer implements GeolocationPermissions.Callback {
        String origin;
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allowed = allow;
        }
    }

    @Test
    public void locationRequestPromptsAndPassesTheAnswerToThePage() {
        Answer answer = new Answer();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", answer);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // The test sends the answer back with the same request code 1. Only then is the stored
        // callback expected to fire.
        assertEquals(1, prompt.requestCode);
        assertEquals("android.permission.ACCESS_FINE_LOCATION", prompt.requestedPermissions[0]);
        assertNull(answer.allowed);

        // Zero is PackageManager.PERMISSION_GRANTED, so every result here is a grant.
        activity.onRequestPermissionsResult(1, prompt.requestedPermissions, new int[]{0, 0});
        assertEquals("file://", answer.origin);
        assertTrue(answer.allowed);
    }

    @Test
    public void locationDeniedInPartIsDenied() {
        Answer answer = new Answer();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", answer);
        // A -1 result is PERMISSION_DENIED. Even with one grant, the page should be told location
        // is refused.
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, -1});
        assertFalse(answer.allowed);
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure is the error the activity reports as having no Internet
            // connection.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void pageThatFailsToLoadShowsTheError() {
        client.onPageStarted(webView, "https://www.example.com/", null);
        client.onReceivedError(webView, request("https://www.example.com/"), error());
        // The failed page is replaced by a blank page, and a dialog titled with the error is shown
        // over it.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The title view uses the appcompat alert layout's id, because the dialog is an appcompat
        // AlertDialog.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());
    }

    @Test
    public void failedImageOfThePageShowsNoError() {
        client.onPageStarted(webView, "https://www.example.com/", null);
        client.onReceivedError(webView, request("https://www.example.com/logo.png"), error());
        // The failing URL differs from the page that was started, so the activity must not show a
        // dialog for it.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
