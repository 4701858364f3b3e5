package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqResponseCodeTracker;

/**
 * Root tracker of a servlet request handled by a dispatcher, with the request as args[0] and the
 * response as args[1].
 */
public class HttpRequestTracker extends WebSeqResponseCodeTracker {

    public HttpRequestTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }
}
