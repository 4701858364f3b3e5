package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Merges sequence names by the patterns of transaction_merge_patterns.conf. Each line is
 * "regex=name" (split at the last '='; blank lines and lines starting with '#' are ignored). A
 * sequence name that fully matches a regex is renamed to that line's name; the first matching line
 * wins.
 */
public class SequenceNameChanger {

    private static volatile List<Object[]> mergePatterns = new ArrayList<Object[]>();

    private SequenceNameChanger() {
    }

    /**
     * Re-reads the file. A missing file clears the patterns; a read error keeps the previous ones.
     */
    public static void initialize(File confFile) {
        List<Object[]> patterns = new ArrayList<Object[]>();
        if (confFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(confFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    int sep = line.lastIndexOf('=');
                    if (line.isEmpty() || line.startsWith("#") || sep <= 0) {
                        continue;
                    }
                    try {
                        patterns.add(new Object[]{Pattern.compile(line.substring(0, sep).trim()), line.substring(sep + 1).trim()});
                    } catch (Exception e) {
                        JavaAgent.logger.warn("Invalid transaction merge pattern '" + line + "' ignored. " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                JavaAgent.logger.warn("Unable to read " + confFile.getName() + ". Exception: " + e.getMessage());
                return;
            }
        }
        mergePatterns = patterns;
        JavaAgent.logger.info("Transaction merge patterns initialized. Count: " + patterns.size());
    }

    /**
     * The merged name for sequenceName, or sequenceName itself when no pattern matches.
     */
    public static String getMergedName(String sequenceName) {
        if (sequenceName == null) {
            return null;
        }
        for (Object[] entry : mergePatterns) {
            if (((Pattern) entry[0]).matcher(sequenceName).matches()) {
                return (String) entry[1];
            }
        }
        return sequenceName;
    }
}
