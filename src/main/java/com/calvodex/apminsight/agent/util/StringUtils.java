package com.calvodex.apminsight.agent.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Removes leading and trailing whitespace (including Unicode spaces) and nothing else, so a
     * leading "&&" stays. A null stays null.
     */
    public static String efficientTrim(String str) {
        if (str == null) {
            return null;
        }
        int start = 0;
        int end = str.length();
        while (start < end && isTrimmable(str.charAt(start))) {
            start++;
        }
        while (end > start && isTrimmable(str.charAt(end - 1))) {
            end--;
        }
        return (start == 0 && end == str.length()) ? str : str.substring(start, end);
    }

    private static boolean isTrimmable(char c) {
        return c <= ' ' || Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * The value as an Integer: a Number is narrowed, anything else is parsed from its trimmed
     * text. Null when the value is null or does not parse.
     */
    public static Integer getAsInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
