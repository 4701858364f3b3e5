package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Matches a method by its exact, case-sensitive name and its JVM descriptor. The descriptor must
 * equal one of the given ones. A given descriptor that starts and ends with a slash is instead a
 * regular expression (the text between the slashes) over the whole descriptor; a real descriptor
 * always starts with '(', so the two cannot be confused. The name ANY_NAME matches every method
 * name.
 */
public class MethodMatcher {

    public static final String ANY_NAME = "*";

    private final String name;
    private final String[] descriptors;
    private final Pattern[] patterns;

    public MethodMatcher(String name, String desc) {
        this(name, new String[]{desc});
    }

    public MethodMatcher(String name, String[] descs) {
        this.name = name;
        this.descriptors = descs;
        this.patterns = new Pattern[descs.length];
        for (int i = 0; i < descs.length; i++) {
            String d = descs[i];
            if (d != null && d.length() > 1 && d.charAt(0) == '/' && d.charAt(d.length() - 1) == '/') {
                patterns[i] = Pattern.compile(d.substring(1, d.length() - 1));
            }
        }
    }

    /**
     * For subclasses that hold their own children.
     */
    protected MethodMatcher() {
        this.name = null;
        this.descriptors = new String[0];
        this.patterns = new Pattern[0];
    }

    public boolean matches(String methodName, String methodDesc) {
        if (!ANY_NAME.equals(name) && !name.equals(methodName)) {
            return false;
        }
        for (int i = 0; i < descriptors.length; i++) {
            if (patterns[i] != null ? patterns[i].matcher(methodDesc).matches() : methodDesc.equals(descriptors[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the method names this matcher can match. Returns false when it matches any name, so
     * no name list can describe it.
     */
    public boolean collectMethodNames(Collection<String> names) {
        if (ANY_NAME.equals(name)) {
            return false;
        }
        names.add(name);
        return true;
    }
}
