package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Drops sequences whose name fully matches one of the configured regular expressions
 * (transaction.skip.patterns, transaction_drop_patterns.conf). Each initialize replaces the list.
 */
public class SequenceFilterByName {

    private static volatile Pattern[] patterns = new Pattern[0];

    private SequenceFilterByName() {
    }

    /**
     * Takes a comma-separated list of regular expressions. Blank entries are ignored, and an
     * invalid one is logged and left out.
     */
    public static void initialize(String patternList) {
        List<Pattern> compiled = new ArrayList<Pattern>();
        for (String entry : patternList.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            try {
                compiled.add(Pattern.compile(entry));
            } catch (Exception e) {
                JavaAgent.logger.warn("Invalid transaction skip pattern '" + entry + "' ignored. " + e.getMessage());
            }
        }
        patterns = compiled.toArray(new Pattern[0]);
        JavaAgent.logger.info("Transactions skipped by name pattern: " + compiled);
    }

    public static boolean isSkip(String sequenceName) {
        if (sequenceName == null) {
            return false;
        }
        for (Pattern p : patterns) {
            if (p.matcher(sequenceName).matches()) {
                return true;
            }
        }
        return false;
    }
}
