package com.calvodex.apminsight.agent.util;

/**
 * Normalizes URL paths used as transaction and external call names, so requests that differ only
 * in an id are grouped under one name: "/users/42/orders" becomes "/users/{n}/orders".
 * A path segment is replaced when it is
 * - a number ("42") with {n},
 * - a UUID ("123e4567-e89b-12d3-a456-426614174000") with {uuid},
 * - a hex string of 16 or more characters holding at least one digit (a hash or object id such
 *   as "5f1d7a3e9c2b4d6e8f0a1b2c") with {hex}.
 * Any other segment, and the slashes between segments, are kept as they are.
 */
public final class SequenceURINormalizer {

    static final String NUMBER_PLACEHOLDER = "{n}";
    static final String UUID_PLACEHOLDER = "{uuid}";
    static final String HEX_PLACEHOLDER = "{hex}";

    private static final int MIN_HEX_LENGTH = 16;

    // On until a config says otherwise: an absent webtransaction.routeduri.normalize means true.
    private static volatile boolean enabled = true;

    private SequenceURINormalizer() {
    }

    public static void initialize(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * The path with its variable segments replaced, or the path unchanged when normalization is
     * off or nothing varies. Null stays null.
     */
    public static String normalizeURI(String path) {
        if (!enabled || path == null || path.isEmpty()) {
            return path;
        }
        StringBuilder sb = null;
        int length = path.length();
        int segStart = 0;
        while (segStart <= length) {
            int segEnd = path.indexOf('/', segStart);
            if (segEnd < 0) {
                segEnd = length;
            }
            String placeholder = placeholderFor(path, segStart, segEnd);
            if (placeholder != null) {
                if (sb == null) {
                    sb = new StringBuilder(length);
                    sb.append(path, 0, segStart);
                }
                sb.append(placeholder);
            } else if (sb != null) {
                sb.append(path, segStart, segEnd);
            }
            if (segEnd < length && sb != null) {
                sb.append('/');
            }
            segStart = segEnd + 1;
        }
        return sb == null ? path : sb.toString();
    }

    // The placeholder for path[start, end), or null when the segment is kept.
    private static String placeholderFor(String path, int start, int end) {
        int len = end - start;
        if (len <= 0) {
            return null;
        }
        if (isDigits(path, start, end)) {
            return NUMBER_PLACEHOLDER;
        }
        if (len == 36 && isUUID(path, start)) {
            return UUID_PLACEHOLDER;
        }
        if (len >= MIN_HEX_LENGTH && isHexWithDigit(path, start, end)) {
            return HEX_PLACEHOLDER;
        }
        return null;
    }

    private static boolean isDigits(String s, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // 8-4-4-4-12 hex digits.
    private static boolean isUUID(String s, int start) {
        for (int i = 0; i < 36; i++) {
            char c = s.charAt(start + i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') {
                    return false;
                }
            } else if (!isHex(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHexWithDigit(String s, int start, int end) {
        boolean hasDigit = false;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (!isHex(c)) {
                return false;
            }
            if (c <= '9') {
                hasDigit = true;
            }
        }
        return hasDigit;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
