package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which classes are never instrumented, by internal class name:
 * <ul>
 * <li>always: the agent's own classes and its relocated libraries, the JDK internals the agent
 * itself runs on hot paths (java.lang, java.util, java.io, java.nio, java.security, jdk.internal
 * and sun), and lambda proxies;</li>
 * <li>the packages listed in exclude.packages;</li>
 * <li>while smart.package.filter.enabled is on (the default): the packages of the JDK's
 * generated proxy classes, which the interface pointcuts would otherwise match besides the
 * object the proxy calls on to.</li>
 * </ul>
 */
public final class InstrumentationFilter {

    private static final String[] ALWAYS_EXCLUDED = {
            "com/calvodex/", "java/lang/", "java/util/", "java/io/", "java/nio/", "java/security/",
            "jdk/internal/", "sun/", "jdk/jfr/"
    };

    /** com/sun/proxy up to Java 15, jdk/proxyN from Java 16. */
    private static final String[] SMART_EXCLUDED = {"com/sun/proxy/", "jdk/proxy"};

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
        if (startsWithAny(className, ALWAYS_EXCLUDED) || className.indexOf("$$Lambda") >= 0 || startsWithAny(className, excludedPackages)) {
            return true;
        }
        return startsWithAny(className, SMART_EXCLUDED) && isSmartPackageFilterEnabled();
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
