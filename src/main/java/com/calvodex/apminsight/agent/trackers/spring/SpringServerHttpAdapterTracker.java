/*
 * Tracks a Spring server HTTP adapter call as an asynchronous root of web HTTP type, whose
 * completion is tied to the callback object taken from the second argument. When marked completed,
 * it reads the raw status code from the completing object by reflection and passes it to the Netty
 * server tracker supplied at construction, if there is one. The tracker signature adds the
 * pointcut signature to the inherited one.
 */
package com.calvodex.apminsight.agent.trackers.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

import java.lang.reflect.Method;

public class SpringServerHttpAdapterTracker extends CallerAsyncRootTracker{

    private NettyServerTracker parentTracker;

    public SpringServerHttpAdapterTracker(PointcutProperties pointcutProperties, Object[] args, NettyServerTracker parentTracker) {
        super(pointcutProperties, null, null);
        if(parentTracker != null){
            this.parentTracker = parentTracker;
        }
        // Requires at least two arguments; a shorter array throws here.
        setCallbackObj(args[1]);
    }

    @Override
    public SequenceType getSequenceType() {
        return SequenceType.WEB_HTTP;
    }

    @Override
    public void markCompleted(Object thisObj) {
        // Completion is handled by the superclass before the status is read.
        super.markCompleted(thisObj);
        getStatusCode(thisObj);
    }

    private void getStatusCode(Object thisObj){
        try {
            // A failed lookup or call is only logged, and the parent tracker then keeps whatever
            // status it had.
            Method method = thisObj.getClass().getMethod("getRawStatusCode");
            method.setAccessible(true);
            int statusCode = (int) method.invoke(thisObj);
            if (parentTracker != null) {
                parentTracker.setStatusCode(statusCode);
            }
        }
        catch(Throwable th){
            JavaAgent.logger.warn("[SpringServerHttpAdapter] Unable to get status code. Exception: "+th.getLocalizedMessage());
        }
    }

    @Override
    public String getTrackerSignature() {
        return super.getTrackerSignature() + pointcutProperties.getSignature();
    }
}
