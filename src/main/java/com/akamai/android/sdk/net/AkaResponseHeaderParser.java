/*
 * Parses one response's header map once, in the constructor, into two lowercased copies and a few
 * Cache-Control flags; every getter then reads only that state. lowerHeaders keeps every header
 * for lookups such as Expires, Date, Age and the validators, while bareHeaders drops platform
 * annotations and transfer headers for storage. getExpiry and canDownload combine the flags with
 * those headers, and the nested HeaderParser does the directive splitting and the number parsing.
 */
package com.akamai.android.sdk.net;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the caching rules out of one response's headers. Header names are matched without regard
 * to case, because cached headers are stored lowercased while network headers keep the server's
 * spelling.
 */
public class AkaResponseHeaderParser {

    /**
     * Hop-by-hop headers, and headers that describe the transfer rather than the content; none of
     * them is stored with a cached response.
     */
    private static final String[] TRANSFER_HEADERS = {"connection", "keep-alive", "proxy-authenticate",
            "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade"};

    /**
     * Headers to store with a cached copy, with lowercased names and without X-Android-* entries
     * or TRANSFER_HEADERS.
     */
    private final Map<String, String> bareHeaders = new HashMap<String, String>();
    /**
     * Every usable header under its lowercased name, used for all lookups.
     */
    private final Map<String, String> lowerHeaders = new HashMap<String, String>();

    private boolean noStore;
    private boolean noCache;
    private boolean mustRevalidate;
    /**
     * -1 means no usable max-age. A max-age with a missing or non-numeric value also leaves -1, so
     * Expires is consulted instead.
     */
    private int maxAgeSeconds = -1;

    public AkaResponseHeaderParser(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                // An entry with no name or no value is skipped, so neither map holds nulls.
                if (TextUtils.isEmpty(key) || entry.getValue() == null) {
                    continue;
                }
                String lowerKey = key.toLowerCase(Locale.ENGLISH);
                // If two names differ only in case, whichever the map iterates last wins in both
                // maps.
                lowerHeaders.put(lowerKey, entry.getValue());
                // The platform's own X-Android-* timing and source annotations are not headers
                // the server sent.
                if (!lowerKey.startsWith("x-android-") && !isTransferHeader(lowerKey)) {
                    bareHeaders.put(lowerKey, entry.getValue());
                }
            }
        }

        // Only the directives that affect caching are kept, and others such as private or public
        // are ignored. A repeated max-age takes the last value.
        HeaderParser.parseCacheControl(lowerHeaders.get("cache-control"), new HeaderParser.CacheControlHandler() {
            @Override
            public void handle(String directive, String parameter) {
                if ("no-store".equalsIgnoreCase(directive)) {
                    noStore = true;
                } else if ("no-cache".equalsIgnoreCase(directive)) {
                    noCache = true;
                } else if ("must-revalidate".equalsIgnoreCase(directive)) {
                    mustRevalidate = true;
                } else if ("max-age".equalsIgnoreCase(directive)) {
                    maxAgeSeconds = HeaderParser.parseSeconds(parameter);
                }
            }
        });
    }

    private static boolean isTransferHeader(String lowerKey) {
        for (String header : TRANSFER_HEADERS) {
            if (header.equals(lowerKey)) {
                return true;
            }
        }
        return false;
    }

    private long parseDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            // A new formatter is made per call, so no formatter state is shared. The pattern
            // expects the usual HTTP date form with English day and month names and a zone name,
            // and any other form gives -1.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(value.trim()).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The headers worth keeping with a cached copy, with lowercased names like the stored ones,
     * so that merging replaces an older value of the same header.
     */
    public Map<String, String> getBareHeaders() {
        return bareHeaders;
    }

    /**
     * How long, in milliseconds from now, the response stays fresh: max-age, else Expires minus
     * Date, less the Age the response already has. no-cache gives 0, and so does a response with
     * neither max-age nor Expires.
     */
    public long getExpiry() {
        // no-store also yields 0 here, so either directive makes a response stale at once.
        if (noCache || noStore) {
            return 0;
        }

        long lifetime = 0;
        if (maxAgeSeconds >= 0) {
            // max-age wins over Expires when both are present. Example: max-age=60 with Age: 10
            // gives 60000 - 10000 = 50000 ms.
            lifetime = maxAgeSeconds * 1000L;
        } else {
            long expires = parseDate(lowerHeaders.get("expires"));
            if (expires != -1) {
                long date = parseDate(lowerHeaders.get("date"));
                // Without a parsable Date, the current clock is used. Example: an Expires one hour
                // after Date gives 3600000 ms, and an Expires before Date gives a negative
                // lifetime that is clamped to 0 below.
                lifetime = expires - (date != -1 ? date : System.currentTimeMillis());
            }
        }

        // A missing Age parses as -1 and a negative one as 0, so neither changes the lifetime.
        int ageSeconds = HeaderParser.parseSeconds(lowerHeaders.get("age"));
        if (ageSeconds > 0) {
            lifetime -= ageSeconds * 1000L;
        }
        // The clamp keeps an Age larger than the lifetime from giving a negative expiry.
        return Math.max(0, lifetime);
    }

    /**
     * True when a copy may be stored and later served or revalidated: not no-store, and either
     * still fresh for a while or carrying a validator (ETag or Last-Modified).
     */
    public boolean canDownload() {
        if (noStore) {
            return false;
        }
        // Example: no-cache with an ETag has expiry 0 but is still storable, because the ETag
        // allows revalidation.
        return getExpiry() > 0 || lowerHeaders.containsKey("etag") || lowerHeaders.containsKey("last-modified");
    }

    public String getContentType() {
        return lowerHeaders.get("content-type");
    }

    /**
     * True when a stale copy must not be served without revalidation (must-revalidate or
     * no-cache).
     */
    public boolean mustRevalidate() {
        return mustRevalidate || noCache;
    }

    /**
     * Cache-Control parsing shared by request and response headers.
     */
    public static class HeaderParser {

        public interface CacheControlHandler {
            void handle(String directive, String parameter);
        }

        /**
         * Seconds as an int: larger values give Integer.MAX_VALUE, negative ones 0, and a missing
         * or non-numeric value gives -1 (for max-stale that means any staleness).
         */
        public static int parseSeconds(String value) {
            if (value == null) {
                return -1;
            }
            try {
                long seconds = Long.parseLong(value.trim());
                // Examples: "99999999999" gives Integer.MAX_VALUE, "-5" gives 0, and " 30 " gives
                // 30 after the trim. A number too large even for a long fails to parse and gives
                // -1.
                if (seconds > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                } else if (seconds < 0) {
                    return 0;
                }
                return (int) seconds;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * Calls the handler once per directive, in order. Directives are separated by commas; a
         * parameter follows "=" and may be a quoted string, which is passed without its quotes. A
         * directive without "=" gets a null parameter. Example: no-cache, max-age=60,
         * private="a, b" gives (no-cache, null), (max-age, "60"), (private, "a, b").
         */
        public static void parseCacheControl(String value, CacheControlHandler handler) {
            if (value == null) {
                return;
            }
            int pos = 0;
            int length = value.length();
            while (pos < length) {
                int tokenStart = pos;
                // A semicolon ends a directive just as a comma does, and "=" ends the name when a
                // parameter follows.
                pos = skipUntil(value, pos, "=,;");
                String directive = value.substring(tokenStart, pos).trim();

                String parameter = null;
                if (pos < length && value.charAt(pos) == '=') {
                    pos = skipWhitespace(value, pos + 1);
                    if (pos < length && value.charAt(pos) == '"') {
                        int parameterStart = pos + 1;
                        // An unterminated quote runs to the end of the value, and the parameter is
                        // the rest of the string.
                        pos = skipUntil(value, parameterStart, "\"");
                        parameter = value.substring(parameterStart, pos);
                        // Anything between the closing quote and the next separator is dropped.
                        pos = skipUntil(value, pos + 1, ",;");
                    } else {
                        int parameterStart = pos;
                        pos = skipUntil(value, pos, ",;");
                        parameter = value.substring(parameterStart, pos).trim();
                    }
                }
                // Steps over the comma or semicolon. At the end of the value this leaves pos past
                // length, which ends the loop.
                pos++; // past the separator

                // Empty directives, as from ",," or a trailing comma, are not reported.
                if (directive.length() > 0) {
                    handler.handle(directive, parameter);
                }
            }
        }

        private static int skipUntil(String input, int pos, String characters) {
            for (; pos < input.length(); pos++) {
                if (characters.indexOf(input.charAt(pos)) != -1) {
                    break;
                }
            }
            return pos;
        }

        private static int skipWhitespace(String input, int pos) {
            for (; pos < input.length(); pos++) {
                char c = input.charAt(pos);
                if (c != ' ' && c != '\t') {
                    break;
                }
            }
            return pos;
        }
    }
}
