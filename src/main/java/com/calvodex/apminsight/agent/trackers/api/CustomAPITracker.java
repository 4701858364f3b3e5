package com.calvodex.apminsight.agent.trackers.api;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

/**
 * A tracker opened through the user API. It counts as completed once it has quit; the sequence
 * processor stops at an incomplete one.
 */
public class CustomAPITracker extends DefaultTracker {

    private volatile boolean completed = false;

    public CustomAPITracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    protected void quit() {
        super.quit();
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}
