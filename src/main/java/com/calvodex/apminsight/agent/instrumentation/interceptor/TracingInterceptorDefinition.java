package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.TypeHierarchy;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.Collection;

/**
 * Says which methods to instrument (a class matcher plus include and exclude method matchers) and
 * which tracker to open when one of them is entered. One instance serves every thread.
 */
public class TracingInterceptorDefinition {

    private final String interceptorName;
    private final ClassTypeMatcher classTypeMatcher;
    private final MethodMatcher excludeMethodMatcher;
    private final MethodMatcher includeMethodMatcher;

    public TracingInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        this.interceptorName = interceptorName;
        this.classTypeMatcher = classTypeMatcher;
        this.excludeMethodMatcher = excludeMethodMatcher;
        this.includeMethodMatcher = includeMethodMatcher;
    }

    /**
     * Called on entry of an instrumented method, with the class's internal name, the method name,
     * the receiver (null for static methods) and the boxed arguments (an empty array when there
     * are none). Returning null runs the call untracked.
     */
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        return null;
    }

    public String getInterceptorName() {
        return interceptorName;
    }

    /**
     * The include matcher must match and the exclude matcher, if any, must not. A null include
     * matcher matches no method.
     */
    public boolean matchesMethod(String methodName, String methodDesc) {
        return includeMethodMatcher != null && includeMethodMatcher.matches(methodName, methodDesc)
                && (excludeMethodMatcher == null || !excludeMethodMatcher.matches(methodName, methodDesc));
    }

    public boolean matchesClass(TypeHierarchy type) {
        return classTypeMatcher != null && classTypeMatcher.matches(type);
    }

    /**
     * Adds the method names this definition can match; false when it matches any name.
     */
    public boolean collectMethodNames(Collection<String> names) {
        return includeMethodMatcher == null || includeMethodMatcher.collectMethodNames(names);
    }
}
