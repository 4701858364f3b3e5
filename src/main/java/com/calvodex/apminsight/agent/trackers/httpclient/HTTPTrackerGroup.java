/*
 * Leaf tracker that groups HTTP client activity under one default tracker node, with no children
 * tracked beneath it.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

public class HTTPTrackerGroup extends DefaultTracker {

    public HTTPTrackerGroup(PointcutProperties pointcutProperties, Object thisObj, Object[] args) {
        super(pointcutProperties, thisObj, args);
        isLeafTracker = true;
    }

}
