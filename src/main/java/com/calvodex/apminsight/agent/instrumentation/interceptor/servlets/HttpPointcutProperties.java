package com.calvodex.apminsight.agent.instrumentation.interceptor.servlets;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;

/**
 * Pointcut properties of an incoming HTTP request. The creator decides the component.
 */
public abstract class HttpPointcutProperties extends PointcutProperties {

    public HttpPointcutProperties(String interceptedClassName, String interceptedMethodName) {
        super(interceptedClassName, interceptedMethodName);
    }
}
