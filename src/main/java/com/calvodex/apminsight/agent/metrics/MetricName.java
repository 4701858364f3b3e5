package com.calvodex.apminsight.agent.metrics;

/**
 * Names a metric by context, namespace and name. The store keys metrics through the getters, so
 * a subclass may override getNameSpace to key a metric differently (MongoDB keys its overall db
 * metrics by context name only).
 */
public class MetricName {

    private final String contextName;
    private final String nameSpace;
    private final String name;

    public MetricName(String contextName, String nameSpace, String name) {
        this.contextName = contextName;
        this.nameSpace = nameSpace;
        this.name = name;
    }

    public String getContextName() {
        return contextName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getContextName() + ':' + getNameSpace() + ':' + getName();
    }
}
