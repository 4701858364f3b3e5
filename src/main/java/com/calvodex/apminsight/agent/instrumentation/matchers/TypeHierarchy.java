package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * The view of one class that the class matchers test. Names are internal names (slashes). The
 * supertype answers may be computed lazily, so a matcher that only needs the name costs nothing
 * more.
 */
public interface TypeHierarchy {

    String getClassName();

    /**
     * True if the name appears in the superclass chain of this class, the class itself excluded.
     */
    boolean hasSuperClass(String internalName);

    /**
     * True if this class implements the interface directly or through its superclasses and
     * superinterfaces. The class itself is not counted.
     */
    boolean hasInterface(String internalName);
}
