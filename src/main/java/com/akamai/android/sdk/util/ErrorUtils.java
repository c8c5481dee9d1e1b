/*
 * Formats an exception into one line of text for the stored request statistics.
 */
package com.akamai.android.sdk.util;

/**
 * Short text for an exception, as stored in the httpstats exceptionMessage column.
 */
public class ErrorUtils {

    /** The exception's class name, followed by ": message" when it has one. */
    public static String getError(Exception e) {
        String message = e.getMessage();
        // An IOException with message "timeout" gives "IOException: timeout"; with no message,
        // just "IOException".
        return e.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }
}
