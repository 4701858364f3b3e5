package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

/**
 * What a tracker knows about the method it tracks: the intercepted class (internal name, with
 * slashes), the method name and the component the call is reported under.
 */
public abstract class PointcutProperties {

    protected final String interceptedClassName;
    protected final String interceptedMethodName;

    protected PointcutProperties(String interceptedClassName, String interceptedMethodName) {
        this.interceptedClassName = interceptedClassName;
        this.interceptedMethodName = interceptedMethodName;
    }

    public abstract Component getComponent();

    public String getInterceptedClassName() {
        return interceptedClassName;
    }

    public String getInterceptedMethodName() {
        return interceptedMethodName;
    }

    /**
     * The simple class name and the method, e.g. "com/foo/Job" and "run" give "Job.run".
     */
    public String getSignature() {
        String clz = interceptedClassName == null ? "" : interceptedClassName.substring(interceptedClassName.lastIndexOf('/') + 1);
        return clz + '.' + interceptedMethodName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [class=" + interceptedClassName + ", method=" + interceptedMethodName + ", component=" + getComponent() + ']';
    }
}
