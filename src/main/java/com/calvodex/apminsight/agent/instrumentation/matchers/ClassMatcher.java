package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches one class by its exact internal name.
 */
public class ClassMatcher extends ClassTypeMatcher {

    public ClassMatcher(String internalName) {
        super(internalName);
    }

    @Override
    public boolean matches(TypeHierarchy type) {
        return typeName.equals(type.getClassName());
    }
}
