package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.HttpRequestTracker;

/**
 * Base of the definitions whose pointcut is a servlet-style request entry taking the request and
 * the response as its arguments. By default such an entry opens an HttpRequestTracker reported
 * under APP_CODE.
 */
public class ServletInterceptorDefinition extends TracingInterceptorDefinition {

    public ServletInterceptorDefinition(String interceptorName, ClassTypeMatcher classTypeMatcher, MethodMatcher excludeMethodMatcher, MethodMatcher includeMethodMatcher) {
        super(interceptorName, classTypeMatcher, excludeMethodMatcher, includeMethodMatcher);
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        HttpPointcutProperties p = new HttpPointcutProperties(interceptedClz, interceptedMethod) {
            @Override
            public Component getComponent() {
                return Component.APP_CODE;
            }
        };
        return new HttpRequestTracker(p, thisObj, args);
    }
}
