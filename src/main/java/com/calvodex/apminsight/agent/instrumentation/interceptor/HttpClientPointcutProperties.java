package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Pointcut properties of an outgoing HTTP call, reported under the external HTTP_CALL component.
 */
public class HttpClientPointcutProperties extends PointcutProperties {

    public HttpClientPointcutProperties(String interceptedClassName, String interceptedMethodName) {
        super(interceptedClassName, interceptedMethodName);
    }

    @Override
    public Component getComponent() {
        return Component.HTTP_CALL;
    }
}
