package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches a class that implements the named interface, either directly or through a superclass
 * or a superinterface. So a driver class whose abstract parent implements the interface is
 * covered as well.
 */
public class InterfaceTypeMatcher extends ClassTypeMatcher {

    public InterfaceTypeMatcher(String internalName) {
        super(internalName);
    }

    @Override
    public boolean matches(TypeHierarchy type) {
        return type.hasInterface(typeName);
    }
}
