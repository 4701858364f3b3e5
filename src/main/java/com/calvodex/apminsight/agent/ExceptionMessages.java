package com.calvodex.apminsight.agent;

import java.text.MessageFormat;

/**
 * Builds readable messages from patterns with {0}, {1}... placeholders.
 */
public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    /**
     * Fills the placeholders of the pattern with the arguments, using MessageFormat rules. A
     * pattern MessageFormat cannot parse is returned with the arguments appended instead.
     */
    public static String getMessage(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder(pattern);
            if (args != null) {
                for (Object arg : args) {
                    sb.append(' ').append(arg);
                }
            }
            return sb.toString();
        }
    }
}
