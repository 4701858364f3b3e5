package com.calvodex.apminsight.agent.context;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.Utils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Maps request context paths to context names, from context_naming_patterns.conf. Each entry is
 * "<regex>=<context name>": a context path that the regex matches in full is monitored under that
 * name, e.g. "/shop-v[0-9]+=/shop" puts "/shop-v1" and "/shop-v2" under "/shop". A path that no
 * entry matches keeps its own name.
 */
public class ContextNameChanger {

    private static volatile Map<Pattern, String> namingPatterns = Collections.emptyMap();

    /**
     * A missing file gives no patterns.
     */
    public static void initialize(File confFile) {
        try {
            initialize(Utils.getContentAsProps(confFile));
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to read context naming patterns from " + confFile.getAbsolutePath() + ". Exception: " + e.getMessage());
        }
    }

    /**
     * Replaces all patterns. Entries are tried in the order of their regex text. An invalid regex
     * is skipped. A name without a leading "/" gets one, since context names other than the
     * default "" start with "/"; an empty name maps the paths to the default context.
     */
    public static void initialize(Map patterns) {
        Map<Pattern, String> newPatterns = new LinkedHashMap<Pattern, String>();
        if (patterns != null) {
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Object entry : patterns.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (e.getKey() != null && e.getValue() != null) {
                    sorted.put(e.getKey().toString().trim(), e.getValue().toString().trim());
                }
            }
            for (Map.Entry<String, String> e : sorted.entrySet()) {
                try {
                    String name = e.getValue();
                    if (!name.isEmpty() && !name.startsWith("/")) {
                        name = "/" + name;
                    }
                    newPatterns.put(Pattern.compile(e.getKey()), name);
                } catch (PatternSyntaxException pse) {
                    JavaAgent.logger.warn("Invalid context naming pattern '" + e.getKey() + "' skipped. Exception: " + pse.getMessage());
                }
            }
        }
        namingPatterns = newPatterns;
        JavaAgent.logger.info("Context naming patterns loaded: " + newPatterns.size());
    }

    /**
     * The name of the first entry whose regex matches the whole path, else the path itself.
     */
    public static String getContextName(String contextPath) {
        for (Map.Entry<Pattern, String> entry : namingPatterns.entrySet()) {
            if (entry.getKey().matcher(contextPath).matches()) {
                return entry.getValue();
            }
        }
        return contextPath;
    }
}
