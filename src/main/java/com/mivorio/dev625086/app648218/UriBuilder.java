package com.mivorio.dev625086.app648218;

import android.net.Uri;

/** Builds the URIs that the web page screen hands to other apps. */
public final class UriBuilder {
    private UriBuilder() {
    }

    /**
     * The URI with its scheme in lower case (MAILTO: and mailto: reach the same apps), its text
     * cut to at most maxLength characters.
     */
    public static Uri buildUri(Uri uri, int maxLength) {
        String text = uri.normalizeScheme().toString();
        if (text.length() > maxLength) {
            // The cut counts characters of the encoded text, so maxLength 10 turns
            // "MAILTO:someone" into "mailto:som".
            text = text.substring(0, maxLength);
        }
        return Uri.parse(text);
    }

    /** A link a browser opens: one written without scheme (www.example.com) gets http://. */
    public static Uri toWebUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri.normalizeScheme();
    }
}
