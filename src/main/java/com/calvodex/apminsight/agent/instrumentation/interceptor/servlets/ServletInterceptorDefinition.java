package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Base of the definitions whose pointcut is a servlet-style request entry taking the request and
 * the response as its arguments. Each subclass opens its own request tracker.
 */
public class ServletInterceptorDefinition extends TracingInterceptorDefinition {

    public ServletInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }
}
