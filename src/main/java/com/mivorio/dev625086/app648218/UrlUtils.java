/*
 * Static helpers the web page screen applies to each link. isIntentScheme and isSupported decide
 * where a link goes, getPhoneNumber rewrites tel: links, and the two display helpers shape the
 * text the user reads. Every scheme test ignores case.
 */
package com.mivorio.dev625086.app648218;

import android.net.Uri;

/**
 * Reads the links a web page hands to the app: which ones the WebView shows itself, which ones
 * carry an intent, and how a link is written in a message to the user.
 */
public final class UrlUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UrlUtils() {
    }

    /** True for intent: links and the app's own mivorio: links, which describe an intent. */
    public static boolean isIntentScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "intent".equalsIgnoreCase(scheme) || "mivorio".equalsIgnoreCase(scheme);
    }

    /** True for what the WebView shows inside the app: the pages shipped as assets, about:, data: and javascript:. */
    public static boolean isSupported(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            // The text must begin with the asset prefix and the decoded path must hold no ".."
            // segment. Wrapping the path in slashes lets one test catch ".." anywhere, so
            // "/android_asset/../x" becomes "//android_asset/../x/" and is refused.
            return uri.toString().startsWith(ASSET_PREFIX) && path != null && !("/" + path + "/").contains("/../");
        }
        return "about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /** The number of a tel: link as a tel: URI, without the "//" of tel://NUMBER links and without a query. */
    public static Uri getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        int query = number.indexOf('?');
        if (query >= 0) {
            number = number.substring(0, query);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The link as a reader sees it: with its %-escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A page of the app's own is named by its path among the assets. */
    public static String formatForDisplay(String url) {
        if (url.startsWith(ASSET_PREFIX)) {
            return url.substring(ASSET_PREFIX.length());
        }
        return url;
    }
}
