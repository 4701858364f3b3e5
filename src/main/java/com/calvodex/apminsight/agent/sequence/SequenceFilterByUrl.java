package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Skips sequences whose URL is listed in transaction.skip.listening. The list holds URL extensions
 * ("css", ".png", "*.js") and URLs ("/health", "/static/*", where '*' stands for any text).
 */
public class SequenceFilterByUrl {

    private SequenceFilterByUrl() {
    }

    /**
     * True when the URL part of the sequence name has a listed extension or matches a listed URL.
     * The URL part is what follows a "METHOD - " prefix, without a leading "host:port/" when the
     * name was built from the request URL.
     */
    public static boolean isSkip(String sequenceName) {
        if (sequenceName == null) {
            return false;
        }
        String url = sequenceName;
        int methodSep = url.indexOf(" - ");
        if (methodSep != -1) {
            url = url.substring(methodSep + 3);
        }
        int pathStart = url.indexOf('/');
        if (pathStart > 0) {
            url = url.substring(pathStart + 1);
        }
        return SequenceFilterByUrlExtension.isSkip(url);
    }

    /**
     * Holds the parsed skip list. It is replaced as a whole on each initialize.
     */
    public static class SequenceFilterByUrlExtension {

        private static volatile String[] extensions = new String[0];
        private static volatile Pattern[] urlPatterns = new Pattern[0];

        private SequenceFilterByUrlExtension() {
        }

        /**
         * Takes the comma-separated list. Entries containing '/' are URLs, the others extensions.
         */
        public static void initialize(String skipList) {
            List<String> exts = new ArrayList<String>();
            List<Pattern> urls = new ArrayList<Pattern>();
            for (String entry : skipList.split(",")) {
                entry = entry.trim();
                if (entry.isEmpty()) {
                    continue;
                }
                if (entry.indexOf('/') != -1) {
                    urls.add(globToPattern(entry));
                } else {
                    // "*.css", ".css" and "css" all mean the extension css.
                    if (entry.startsWith("*")) {
                        entry = entry.substring(1);
                    }
                    if (entry.startsWith(".")) {
                        entry = entry.substring(1);
                    }
                    if (!entry.isEmpty()) {
                        exts.add("." + entry.toLowerCase());
                    }
                }
            }
            extensions = exts.toArray(new String[0]);
            urlPatterns = urls.toArray(new Pattern[0]);
            JavaAgent.logger.info("Transactions skipped by URL extension: " + exts + ", by URL: " + urls);
        }

        static boolean isSkip(String url) {
            String lowerUrl = url.toLowerCase();
            for (String ext : extensions) {
                if (lowerUrl.endsWith(ext)) {
                    return true;
                }
            }
            for (Pattern p : urlPatterns) {
                if (p.matcher(url).matches()) {
                    return true;
                }
            }
            return false;
        }

        private static Pattern globToPattern(String glob) {
            StringBuilder regex = new StringBuilder();
            int from = 0;
            int star;
            while ((star = glob.indexOf('*', from)) != -1) {
                regex.append(Pattern.quote(glob.substring(from, star))).append(".*");
                from = star + 1;
            }
            regex.append(Pattern.quote(glob.substring(from)));
            return Pattern.compile(regex.toString());
        }
    }
}
