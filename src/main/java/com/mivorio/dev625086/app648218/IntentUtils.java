/*
 * Builds and starts intents for links found in web pages: plain URLs go to a browser, sms: and
 * smsto: links become messaging intents, and intent: links are parsed and started with only
 * browsable targets allowed.
 */
package com.mivorio.dev625086.app648218;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links of a web page into intents for other apps and starts them. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Opens the URL in a browser. Throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A context that is not an Activity, such as a service or the application, has no task to
        // start into, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for an sms: or smsto: link: smsto: writes a message, sms: views the conversation. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so "SMSTO" or any other value gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the intent an intent: link describes (any other link is viewed), as a browser does:
     * only activities that take browsable links, never a named component. False when the link
     * can't be read or no app takes it.
     */
    public static boolean startUriIntent(Activity activity, Uri uri) {
        try {
            // A malformed intent: URI throws URISyntaxException here, which the method reports as
            // false.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared, only the action, data and categories choose the
            // target, so the link reaches only activities that accept CATEGORY_BROWSABLE.
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
