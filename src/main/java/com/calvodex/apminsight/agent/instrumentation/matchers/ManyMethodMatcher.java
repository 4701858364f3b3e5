/*
 * Combines method matchers by OR, both for testing a method and for listing the names it can
 * match; null children are skipped in both.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.Collection;

/**
 * Matches if any of its child matchers matches.
 */
public class ManyMethodMatcher extends MethodMatcher {

    private final MethodMatcher[] matchers;

    public ManyMethodMatcher(MethodMatcher... methodMatchers) {
        super();
        this.matchers = methodMatchers;
    }

    @Override
    public boolean matches(String methodName, String methodDesc) {
        for (MethodMatcher m : matchers) {
            if (m != null && m.matches(methodName, methodDesc)) {
                return true;
            }
        }
        // An empty or all-null child list matches nothing.
        return false;
    }

    @Override
    public boolean collectMethodNames(Collection<String> names) {
        boolean allNamed = true;
        for (MethodMatcher m : matchers) {
            // Later children are still asked after one returns false, so with children "get" and
            // ANY_NAME, names gains "get" yet the result is false.
            if (m != null && !m.collectMethodNames(names)) {
                allNamed = false;
            }
        }
        return allNamed;
    }
}
