package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches a class that extends the named class anywhere in its superclass chain. The named class
 * itself does not match; a ClassMatcher next to it covers that.
 */
public class ClassTypeMatcher {

    protected final String typeName;

    public ClassTypeMatcher(String internalName) {
        this.typeName = internalName;
    }

    public boolean matches(TypeHierarchy type) {
        return type.hasSuperClass(typeName);
    }
}
