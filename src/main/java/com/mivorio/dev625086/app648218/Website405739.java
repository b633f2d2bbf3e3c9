/*
 * Hosts one WebView screen and routes its navigation, downloads and geolocation prompts. onCreate
 * configures the view, installs PageViewClient and ChromeClient plus a download handler, then
 * loads an asset page named by an intent extra, a saved state, or a configured URL. PageViewClient
 * decides per navigation whether the WebView loads a URL or another app handles it, remembering
 * the last one in lastUri, and its page callbacks keep currentUrl and loading up to date for the
 * refresh item and the connection-error dialog. ChromeClient parks a pending geolocation answer in
 * geoCallback and geoOrigin until onRequestPermissionsResult settles it under request code 1.
 */
package com.mivorio.dev625086.app648218;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website405739 extends MivorioActivity {
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * geolocation only when every returned result is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    MenuItem refreshItem;
    WebView webView;
    /**
     * -1 means no theme has been resolved yet; onCreate fills it only while it still holds -1.
     */
    int themeIndex = -1;
    private int position = -1;
    /**
     * Switches routing in handleUrlLoading: when false, sms and smsto links go to
     * launchExternalIntent; when true, any other scheme the WebView does not support is converted
     * and opened in a browser.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so the refresh
     * indicator appears even when the menu is built during a load.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Last non-blank URL that started loading; refresh and the Retry button reload it, and
     * showConnectionError reacts only to failures of this URL.
     */
    private String currentUrl = null;
    /**
     * Set by onResume and cleared by onPause; showConnectionError shows its dialog only while this
     * is true.
     */
    private boolean resumed = false;
    /**
     * Pending geolocation answer and its origin, held between the prompt and the permission
     * result; both are cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website405739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // currentUrl is preferred over reload() because after a failed load the WebView
                // shows about:blank, and reload() would only reload that blank page.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; the item is null until
     * onCreateOptionsMenu runs, which is why that method replays this call.
     */
    protected final void startRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Goes through reflection so a missing or failing method is ignored rather than thrown.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume; onPageFinished also forces a
        // sync after every page.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getAppThemeId(this);
        }
        setToolbarTitle(R.string.Website405739_activity_title);
        // The sync manager must be created before any getInstance call in onPause, onResume or
        // onPageFinished, since getInstance throws when no instance exists.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are API 21 settings, so older devices skip
        // both.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all zoom settings; built-in zoom is on but the on-screen buttons are
        // hidden, leaving pinch zoom only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an app that can view the URL with its reported MIME
                // type; when none exists the URL opens in a browser instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website405739.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Website405739.this.webView.getContext(), url);
                }
            }
        });
        String startPage = "";
        Intent dataIntent = getIntent();
        if (dataIntent != null) {
            startPage = dataIntent.getStringExtra("com.mivorio.dev625086.app648218.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so null and empty both fall
        // through to the other sources.
        if (startPage != null && !startPage.equals("")) {
            this.webView.loadUrl("file:///android_asset/Website405739" + startPage);
        } else if (bundle != null) {
            // Restores the history written by onSaveInstanceState, used only when no start-page
            // extra is present.
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Website405739_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so startRefreshing and onPageFinished can expand and collapse the indicator
        // later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and leaves the activity only when no history is
        // left.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.webView != null) {
            // Saves the WebView's back/forward state into the bundle that onCreate later passes to
            // restoreState.
            this.webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boolean allGranted = true;
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            return;
        }
        // A 0 result means granted, and the loop stops at the first other value; for example
        // results of [0, -1] give false, and an empty array also counts as denied.
        if (results.length > 0) {
            int length = results.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (results[i] == 0) {
                    i++;
                } else {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }
        // Retain is false, so the WebView asks again the next time the page requests location;
        // clearing both fields stops a second answer to the same callback.
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * lastUri records the most recent URI this client handled, so a navigation to about:blank can
     * be replayed as that URI.
     */
    final class PageViewClient extends WebViewClient {
        String lastUri;

        /**
         * Starts an activity for the action and URI, returning true on success; any exception
         * instead shows the given message when its resource ID is non-zero and returns false.
         */
        private boolean launchActionWithFallback(String action, Uri intentUri, int fallbackResourceId) {
            this.lastUri = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                Website405739.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackResourceId != 0) {
                    Toast.makeText(Website405739.this.getApplicationContext(), fallbackResourceId, 0).show();
                    return false;
                }
                return false;
            }
        }

        /**
         * Like launchActionWithFallback, but the intent comes from IntentUtils using the scheme,
         * and every failure shows the same message.
         */
        private boolean launchExternalIntent(Uri intentUri, String scheme) {
            this.lastUri = intentUri.toString();
            try {
                Intent intent = IntentUtils.buildIntent(intentUri, scheme);
                Website405739.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website405739.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        private void showConnectionError(final WebView view, String failedUrl) {
            // Failures for any URL other than currentUrl, such as a sub-resource, are ignored so a
            // single broken image does not blank the page.
            if (Website405739.this.currentUrl == null || !Website405739.this.currentUrl.equals(failedUrl)) {
                return;
            }
            // The failed page is replaced by about:blank; onPageStarted keeps currentUrl unchanged
            // for that URL, and onPageFinished clears history so Back then leaves the activity.
            view.loadUrl("about:blank");
            // When the activity is paused or finishing no dialog is shown; the page stays blank
            // and the refresh item still reloads currentUrl.
            if (Website405739.this.resumed && !Website405739.this.isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Website405739.this);
                dialog.setTitle("No Internet connection");
                dialog.setMessage("Please check your connection and try again.");
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        if (Website405739.this.currentUrl != null) {
                            view.loadUrl(Website405739.this.currentUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it,
         * false to let the WebView load it. The checks run in order: intent-scheme links, the
         * listed app schemes, the externalIntentsEnabled branch, the bundled webkit asset, then
         * ordinary URLs and about:blank.
         */
        private boolean handleUrlLoading(WebView webView, Uri intentUri) {
            String scheme = intentUri.getScheme();
            String urlString = intentUri.toString();
            if (UrlUtils.isIntentScheme(intentUri)) {
                // Intent-scheme links never load in the WebView; a failed launch only shows a
                // message naming the URI.
                if (!IntentUtils.startUriIntent(Website405739.this, intentUri)) {
                    Toast.makeText(Website405739.this.getApplicationContext(), Website405739.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.toDisplayString(intentUri)}), 0).show();
                }
                this.lastUri = intentUri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in; they do not place the call.
                launchActionWithFallback("android.intent.action.DIAL", UriBuilder.buildUri(UrlUtils.getPhoneNumber(intentUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website405739.this.externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriBuilder.buildUri(intentUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(intentUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(intentUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(intentUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionWithFallback("android.intent.action.VIEW", UriBuilder.buildUri(intentUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website405739.this.externalIntentsEnabled) {
                // Web URLs the WebView supports load in place; other URIs are converted to a web
                // URI and sent to a browser, with a message when no browser exists.
                String browseUrl = null;
                Uri browseUri = null;
                try {
                    if (UrlUtils.isSupported(intentUri)) {
                        this.lastUri = urlString;
                        return false;
                    }
                    browseUri = UriBuilder.toWebUri(intentUri);
                    browseUrl = browseUri.toString();
                    try {
                        try {
                            IntentUtils.openInBrowser(webView.getContext(), browseUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website405739.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                        }
                        this.lastUri = browseUrl;
                        return true;
                    } catch (Exception e2) {
                        // handled by the failure toast below
                    }
                } catch (Exception e3) {
                    // handled by the failure toast below
                }
                // Reached when conversion or opening throws; the message names the original URI,
                // the converted one if it was built, or the raw URI, depending on how far the
                // attempt got.
                if (UrlUtils.isSupported(intentUri)) {
                    Toast.makeText(Website405739.this.getApplicationContext(), Website405739.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.formatForDisplay(UrlUtils.toDisplayString(intentUri))}), 0).show();
                    this.lastUri = urlString;
                    return true;
                } else if (browseUri != null) {
                    Toast.makeText(Website405739.this.getApplicationContext(), Website405739.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.toDisplayString(browseUri)}), 0).show();
                    this.lastUri = browseUrl;
                    return true;
                } else {
                    Toast.makeText(Website405739.this.getApplicationContext(), Website405739.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.toDisplayString(intentUri)}), 0).show();
                    this.lastUri = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                // Any other URL is recorded and loaded by the WebView.
                if (!"about:blank".equalsIgnoreCase(urlString)) {
                    this.lastUri = urlString;
                    return false;
                }
                // A navigation to about:blank is replaced: if the last handled URI had an
                // app-handled scheme it is routed again, otherwise that URI is reloaded. For
                // example, with lastUri "tel:555", about:blank opens the dialer again.
                Uri lastIntentUri = Uri.parse(this.lastUri);
                boolean intercept = false;
                if (lastIntentUri != null) {
                    String lastScheme = lastIntentUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        intercept = true;
                    }
                }
                if (intercept) {
                    handleUrlLoading(webView, lastIntentUri);
                } else {
                    webView.loadUrl(this.lastUri);
                }
                // True in both cases, so the blank page itself is not loaded by this path.
                return true;
            }
        }

        private PageViewClient() {
            this.lastUri = "";
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Null or empty URLs are swallowed; returning true keeps the WebView from loading
            // anything.
            if (url == null || url.equals("")) {
                this.lastUri = url;
                return true;
            }
            return handleUrlLoading(webView, Uri.parse(url));
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // API 24 and later pass a request object, whose URI is routed the same way as the
            // string form.
            return handleUrlLoading(webView, request.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps the failed page for Retry and refresh.
            if (!url.equals("about:blank")) {
                Website405739.this.currentUrl = url;
            }
            Website405739.this.loading = true;
            Website405739.this.startRefreshing();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag and hides the indicator shown by startRefreshing.
            Website405739.this.loading = false;
            if (Website405739.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website405739.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page makes canGoBack false, so onKeyDown lets Back
            // leave the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The API 24 variant routes through the same URL check, so only main-page failures
            // show the dialog.
            showConnectionError(webView, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and the field nulled; returning true reports the
            // crash as handled so the app process is not killed. Later uses check the field for
            // null.
            if (Website405739.this.webView != null) {
                Website405739.this.webView.destroy();
                Website405739.this.webView = null;
                return true;
            }
            return true;
        }
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; for example, an estimate of 5 MB
            // allows 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation enabled and both permissions already held, the origin is granted at
            // once; otherwise the answer waits on a runtime request.
            if (Website405739.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website405739.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website405739.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request so onRequestPermissionsResult or the dialog below can
                // answer later.
                Website405739.this.geoCallback = callback;
                Website405739.this.geoOrigin = origin;
                // When no rationale is needed the system request goes out directly; otherwise an
                // explanation dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website405739.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website405739.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Website405739.this, Website405739.locationPermissions, 1);
                    return;
                }
                String message = Website405739.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button, which denies at once; -1 is the positive
                        // button, which starts the request answered in onRequestPermissionsResult.
                        switch (which) {
                            case -2:
                                Website405739.this.geoCallback.invoke(Website405739.this.geoOrigin, false, false);
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Website405739.this, Website405739.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button denies the origin.
                        Website405739.this.geoCallback.invoke(Website405739.this.geoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Website405739.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                return;
            }
            // With geolocation disabled every prompt is denied without asking the user.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls the named no-argument WebView method by reflection; failures are ignored
    private void invokeWebViewMethod(String methodName) {
        // The WebView may be null after onRenderProcessGone, so the call is skipped then.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }
}
