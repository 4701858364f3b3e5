package com.calvodex.apminsight.agent.trackers.async;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.CalleeAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

import java.util.concurrent.CompletableFuture;

/**
 * this tracker is expected to return a CompletableFuture instance at return
 * when we pass it as callback(callbackObj) to the runnable, the existing trackingStrategy will automatically tracks as
 *  async continuation
 * when the runnable completes, we mark the corresponding tracker of 'this' calling .quit()
 * */

public class CompletableFutureTracker extends CallerAsyncRootTracker {

    public CompletableFutureTracker(PointcutProperties pointcutProperties) {
        super(pointcutProperties,null,null);
        isLeafTracker = true;
    }

    @Override
    public void quit(int opcode, Object returnValue) {
        // The parent's quit runs first. Only a CompletableFuture return becomes the callback
        // object; any other return value leaves no callback registered.
        super.quit(opcode, returnValue);
        if(returnValue instanceof CompletableFuture){
            //register a callback after the completion of this tracker to track this as async continuation
            setCallbackObj(returnValue);
        }
    }

    //return a corresponding CalleeAsyncRootTracker for the given runnable intercept
    public Tracker getAsyncRunTracker(PointcutProperties pointcut){
        // The callee tracker gets this caller, so the runnable's work is linked back to it as an
        // async continuation.
        return new CalleeAsyncRootTracker(pointcut,this){
            @Override
            public void quit(int opcode, Object returnValue) {
            	// no need to invoke CalleeAsyncRootTracker.quit() if any child tracker is errored out. 			
        		if (child != null && child.isErroneous()) {
            		/*when the runnable is errored out, "this" will have the child tracker which is erroneous.
            		so setting the cause of the error with this child tracker (reference)*/
            		quit(child.getErrorCause());
				}else
                	super.quit(opcode, returnValue);
            }
        };
    }

}
