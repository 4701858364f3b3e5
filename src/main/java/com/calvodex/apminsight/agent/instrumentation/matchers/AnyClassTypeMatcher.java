/*
 * Combines class matchers by OR: each non-null child is tested on the same hierarchy in order,
 * stopping at the first match.
 */
package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches if any of its parts matches.
 */
public class AnyClassTypeMatcher extends ClassTypeMatcher {

    private final ClassTypeMatcher[] matchers;

    public AnyClassTypeMatcher(ClassTypeMatcher... classTypeMatchers) {
        super(null);
        this.matchers = classTypeMatchers;
    }

    @Override
    public boolean matches(TypeHierarchy type) {
        for (ClassTypeMatcher m : matchers) {
            if (m != null && m.matches(type)) {
                return true;
            }
        }
        // No children, or only null ones, never match.
        return false;
    }
}
