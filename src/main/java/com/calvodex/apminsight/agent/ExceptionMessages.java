package com.calvodex.apminsight.agent;

import java.text.MessageFormat;

/**
 * Builds readable messages from patterns with {0}, {1}... placeholders.
 */
public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    /**
     * Fills the placeholders of the pattern with the arguments, using MessageFormat rules.
     */
    public static String getMessage(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
