/*
 * Logs each stage of a file-chooser round trip under the "WebFileChooser" tag: the request with
 * its accepted and normalized MIME types, whether a launch succeeded or failed and which fallback
 * follows, and the returned URIs. Each returned URI is logged as its scheme, authority, resolved
 * MIME type and a short SHA-256 prefix, not as its full string. Free-form values pass through
 * sanitizeLogValue, which keeps each entry on one line and limits its length. Every method is
 * static and keeps no state, so callers may invoke them in any order.
 */
package com.solvilix.biz.web.container;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import logging.Logger;

final class WebFileChooserLogger {

    static void logRequest(@Nullable String[] acceptTypes, String[] normalizedMimeTypes,
                           boolean defaultMimeFallback, @Nullable String primaryAction) {
        Logger.info("WebFileChooser",
                "request: acceptTypes=" + formatStringArray(acceptTypes)
                        + ", normalizedMimeTypes=" + formatStringArray(normalizedMimeTypes)
                        + ", defaultMimeFallback=" + defaultMimeFallback
                        + ", primaryAction=" + primaryAction);
    }

    static void logLaunchSuccess(String launchPath, @Nullable String action) {
        Logger.info("WebFileChooser", launchPath + " launch succeeded: action=" + action);
    }

    /**
     * The throwable is logged first through Logger.error. A one-line summary then names only its
     * simple class name, and a null fallbackAction prints as "none".
     */
    static void logLaunchFailure(String launchPath, @Nullable String action, Throwable throwable,
                                 @Nullable String fallbackAction) {
        Logger.error("WebFileChooser", throwable);
        Logger.info("WebFileChooser",
                launchPath + " launch failed: action=" + action
                        + ", error=" + throwable.getClass().getSimpleName()
                        + ", fallbackAction=" + (fallbackAction == null ? "none" : fallbackAction));
    }

    /**
     * A null array gives a count of 0 and skips the per-item loop, but null entries inside a
     * non-null array are still logged by index.
     */
    static void logResult(Activity activity, int resultCode, @Nullable Uri[] results) {
        int count = results == null ? 0 : results.length;
        Logger.info("WebFileChooser",
                "result: resultCode=" + describeResultCode(resultCode) + ", count=" + count);
        if (results == null) {
            return;
        }

        for (int i = 0; i < results.length; i++) {
            logResultItem(activity, i, results[i]);
        }
    }

    private static void logResultItem(Activity activity, int index, @Nullable Uri uri) {
        if (uri == null) {
            Logger.info("WebFileChooser", "result item: index=" + index + ", uri=null");
            return;
        }

        String resolvedMime;
        String mimeError;
        // ContentResolver.getType can throw for a provider it cannot reach. The catch lets logging
        // go on and records the exception's simple class name in place of the type; a successful
        // lookup reports "none".
        try {
            resolvedMime = activity.getContentResolver().getType(uri);
            mimeError = "none";
        } catch (Throwable throwable) {
            resolvedMime = null;
            mimeError = throwable.getClass().getSimpleName();
        }

        Logger.info("WebFileChooser",
                "result item: index=" + index
                        + ", scheme=" + sanitizeLogValue(uri.getScheme())
                        + ", authority=" + sanitizeLogValue(uri.getAuthority())
                        + ", resolvedMime=" + sanitizeLogValue(resolvedMime)
                        + ", mimeError=" + mimeError
                        + ", uriHash=" + uriDigestPrefix(uri));
    }

    private static String formatStringArray(@Nullable String[] values) {
        return sanitizeLogValue(values == null ? "null" : Arrays.toString(values));
    }

    private static String describeResultCode(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            return "OK";
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return "CANCELED";
        }
        return String.valueOf(resultCode);
    }

    /**
     * Hashes the UTF-8 bytes of the whole URI string with SHA-256 and keeps the first 4 bytes as 8
     * lowercase hex digits, so the same URI can be matched across log lines without its path being
     * written. Locale.US keeps the digits ASCII, and any failure is logged and yields
     * "unavailable".
     */
    private static String uriDigestPrefix(Uri uri) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.toString()
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                builder.append(String.format(Locale.US, "%02x", digest[i] & 0xFF));
            }
            return builder.toString();
        } catch (Throwable throwable) {
            Logger.error("WebFileChooser", throwable);
            return "unavailable";
        }
    }

    /**
     * Line breaks become spaces so one value cannot split the entry, and null becomes the text
     * "null". Output is capped at 512 characters plus "...", so a 600-character value logs as its
     * first 512 characters and the ellipsis, 515 in all.
     */
    private static String sanitizeLogValue(@Nullable String value) {
        if (value == null) {
            return "null";
        }

        String sanitized = value.replace('\n', ' ').replace('\r', ' ');
        if (sanitized.length() <= 512) {
            return sanitized;
        }
        return sanitized.substring(0, 512) + "...";
    }
}
