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

    /**
     * False when the class name alone decides the match, so no supertype needs to be read.
     */
    public boolean needsHierarchy() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + typeName + ')';
    }
}
