package com.calvodex.apminsight.agent.trackers.micronaut;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqResponseCodeTracker;

/**
 * Root tracker of a Micronaut request on Netty, with the request as args[1]. The handling method
 * can return before the response exists; tracking is complete only once the response object has
 * been handed over through setHttpResponseObj.
 */
public class MicronautNettyTracker extends WebSeqResponseCodeTracker {

    private volatile boolean trackingComplete = false;

    public MicronautNettyTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    public void setHttpResponseObj(Object httpResponseObj) {
        super.setHttpResponseObj(httpResponseObj);
        trackingComplete = httpResponseObj != null;
    }

    public boolean isTrackingComplete() {
        return trackingComplete;
    }
}
