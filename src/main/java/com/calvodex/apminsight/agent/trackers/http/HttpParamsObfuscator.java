package com.calvodex.apminsight.agent.trackers.http;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Masks the values of the request parameters listed in webtransaction.trace.input.params.ignore
 * before they are put in a trace. Names are compared without regard to case.
 */
public class HttpParamsObfuscator {

    public static final String MASK = "******";

    private static volatile Set<String> maskedParams = Collections.emptySet();

    private HttpParamsObfuscator() {
    }

    /**
     * Takes the comma-separated list of parameter names and replaces the previous one.
     */
    public static void initialize(String paramNames) {
        Set<String> names = new HashSet<String>();
        for (String name : paramNames.split(",")) {
            name = name.trim();
            if (!name.isEmpty()) {
                names.add(name.toLowerCase());
            }
        }
        maskedParams = names;
    }

    private static boolean isMasked(String paramName) {
        return paramName != null && maskedParams.contains(paramName.toLowerCase());
    }

    /**
     * Returns the query string with the value of each listed parameter replaced by the mask, for
     * example "user=a&pwd=b" with pwd listed gives "user=a&pwd=******". Null gives null.
     */
    public static String obfuscate(String queryString) {
        if (queryString == null || maskedParams.isEmpty()) {
            return queryString;
        }
        String[] pairs = queryString.split("&", -1);
        StringBuilder sb = new StringBuilder(queryString.length());
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = pairs[i].indexOf('=');
            String name = eq == -1 ? pairs[i] : pairs[i].substring(0, eq);
            if (eq != -1 && isMasked(name)) {
                sb.append(name).append('=').append(MASK);
            } else {
                sb.append(pairs[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns values unchanged (null stays null) when the parameter is not listed. Otherwise it
     * returns the masked values: one mask per value, or a single mask when values is null.
     */
    public static String[] obfuscate(String paramName, String[] values) {
        if (!isMasked(paramName)) {
            return values;
        }
        String[] masked = new String[values == null || values.length == 0 ? 1 : values.length];
        for (int i = 0; i < masked.length; i++) {
            masked[i] = MASK;
        }
        return masked;
    }
}
