package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * Plain pointcut properties, reported under APP_CODE unless a subclass says otherwise.
 */
public class BasicPointcutProperties extends PointcutProperties {

    public BasicPointcutProperties(String interceptedClassName, String interceptedMethodName) {
        super(interceptedClassName, interceptedMethodName);
    }

    @Override
    public Component getComponent() {
        return Component.APP_CODE;
    }
}
