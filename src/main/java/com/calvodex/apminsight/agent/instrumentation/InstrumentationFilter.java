package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which classes are never instrumented, by internal class name:
 * <ul>
 * <li>always: the agent's own classes and its relocated libraries, the JDK internals the agent
 * itself runs on hot paths (java.lang, java.util, java.io, java.nio, java.security, jdk.internal
 * and sun, except the JDK HTTP client and connection packages and CompletableFuture), and
 * lambda proxies;</li>
 * <li>the packages listed in exclude.packages;</li>
 * <li>while smart.package.filter.enabled is on (the default): generated proxy classes and
 * well-known libraries that no pointcut targets.</li>
 * </ul>
 */
public final class InstrumentationFilter {

    private static final String[] ALWAYS_EXCLUDED = {
            "com/calvodex/", "java/lang/", "java/util/", "java/io/", "java/nio/", "java/security/",
            "jdk/internal/", "sun/", "jdk/jfr/"
    };

    /** Exceptions to ALWAYS_EXCLUDED: JDK classes that HTTP and async pointcuts target. */
    private static final String[] JDK_INCLUDED = {
            "java/util/concurrent/CompletableFuture", "jdk/internal/net/http/", "sun/net/www/"
    };

    private static final String[] SMART_EXCLUDED = {
            "com/sun/proxy/", "jdk/proxy", "net/bytebuddy/", "javassist/", "org/aspectj/", "kotlin/", "scala/",
            "groovy/", "org/codehaus/groovy/", "com/fasterxml/jackson/", "com/google/common/", "com/google/gson/"
    };

    /** Parts of generated class names (CGLIB, Hibernate and Byte Buddy proxies). */
    private static final String[] SMART_EXCLUDED_NAME_PARTS = {"$$EnhancerBy", "$$FastClassBy", "$HibernateProxy$", "$ByteBuddy$"};

    private static volatile String[] excludedPackages = new String[0];

    private InstrumentationFilter() {
    }

    /**
     * Takes the exclude.packages value: a comma-separated list of package prefixes, written with
     * dots or slashes, e.g. "com.foo.internal, org/bar". Each one excludes every class whose name
     * starts with it. The list replaces the previous one.
     */
    public static void updateExclusionPattern(String excludePackages) {
        List<String> prefixes = new ArrayList<String>();
        if (excludePackages != null) {
            for (String p : excludePackages.split(",")) {
                p = p.trim().replace('.', '/');
                if (!p.isEmpty()) {
                    prefixes.add(p);
                }
            }
        }
        excludedPackages = prefixes.toArray(new String[prefixes.size()]);
        JavaAgent.logger.info("Packages excluded from instrumentation: " + prefixes);
    }

    public static boolean isExcluded(String className) {
        if (startsWithAny(className, ALWAYS_EXCLUDED) && !startsWithAny(className, JDK_INCLUDED)) {
            return true;
        }
        if (className.indexOf("$$Lambda") >= 0 || startsWithAny(className, excludedPackages)) {
            return true;
        }
        if (isSmartPackageFilterEnabled()) {
            if (startsWithAny(className, SMART_EXCLUDED)) {
                return true;
            }
            for (String part : SMART_EXCLUDED_NAME_PARTS) {
                if (className.indexOf(part) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSmartPackageFilterEnabled() {
        JavaAgent agent = JavaAgent.getInstance();
        return agent == null || agent.getAgentConfig().isSmartPackageFilterEnabled();
    }

    private static boolean startsWithAny(String className, String[] prefixes) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
