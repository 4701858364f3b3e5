package com.calvodex.apminsight.agent.instrumentation.matchers;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches if any of its parts matches. The parts that only compare the class name are tried
 * first, so the supertypes are read only when no exact name matched.
 */
public class AnyClassTypeMatcher extends ClassTypeMatcher {

    private final ClassTypeMatcher[] matchers;
    private final boolean needsHierarchy;

    public AnyClassTypeMatcher(ClassTypeMatcher... classTypeMatchers) {
        super(null);
        List<ClassTypeMatcher> byName = new ArrayList<ClassTypeMatcher>();
        List<ClassTypeMatcher> byHierarchy = new ArrayList<ClassTypeMatcher>();
        for (ClassTypeMatcher m : classTypeMatchers) {
            if (m == null) {
                continue;
            }
            (m.needsHierarchy() ? byHierarchy : byName).add(m);
        }
        this.needsHierarchy = !byHierarchy.isEmpty();
        byName.addAll(byHierarchy);
        this.matchers = byName.toArray(new ClassTypeMatcher[byName.size()]);
    }

    @Override
    public boolean matches(TypeHierarchy type) {
        for (ClassTypeMatcher m : matchers) {
            if (m.matches(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean needsHierarchy() {
        return needsHierarchy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AnyClassTypeMatcher(");
        for (int i = 0; i < matchers.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(matchers[i]);
        }
        return sb.append(')').toString();
    }
}
