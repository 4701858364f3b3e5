/*
 * Instruments Spring's DispatcherServlet so that each dispatched request is timed and handler
 * exceptions are recorded. doDispatch, matched in its javax and jakarta servlet forms, gets an
 * HTTP request tracker attributed to application code. The processHandlerException and
 * triggerAfterCompletion hooks create no tracker. They only add their last argument, when it is a
 * Throwable, as a fatal error record in the current SequenceSpace.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.spring;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.HttpPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.tracing.exception.ErrorRecord;
import com.calvodex.apminsight.agent.tracing.exception.ErrorThrowable;
import com.calvodex.apminsight.agent.tracing.exception.FatalLogRecord;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.http.HttpRequestTracker;
import com.calvodex.org.apache.logging.log4j.Level;

public class SpringServletInterceptorDefinition extends ServletInterceptorDefinition {

    public SpringServletInterceptorDefinition() {
        super(SpringServletInterceptorDefinition.class.getName(),
                new ClassMatcher("org/springframework/web/servlet/DispatcherServlet"),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("doDispatch", new String[]{"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V","(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V"}),
                        new MethodMatcher("processHandlerException", new String[]{"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;Ljava/lang/Object;Ljava/lang/Exception;)Lorg/springframework/web/servlet/ModelAndView;",
                                                                                                    "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;Ljava/lang/Object;Ljava/lang/Exception;)Lorg/springframework/web/servlet/ModelAndView;"}),
                        new MethodMatcher("triggerAfterCompletion", "/.*/")));
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {
        // Any matched method other than doDispatch takes this branch; the exception is read from
        // the last argument, and null or empty args leave nothing to record.
        if(!interceptedMethName.equals("doDispatch")){
            try{
                Object obj = args != null && args.length > 0 ? args[args.length-1] : null;
                if(obj instanceof Throwable){
                    SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
                    // With no tracker active, the space is removed from SEQUENCE_BOOK instead of
                    // collecting an error that no request would report.
                    if(seqSpace.currentTrackersCount() == 0) {
                        SequenceSpace.SEQUENCE_BOOK.remove();
                    }
                    else if (!((Throwable)obj).getClass().getName().matches(seqSpace.getConfig().excludeExceptionsRegex)) {
                        ErrorRecord logRecord = new FatalLogRecord(System.currentTimeMillis(), null, new ErrorThrowable((Throwable) obj));
                        seqSpace.getLogRecordBag().add(logRecord);
                    }
                }
            }
            catch(Throwable th){
                // A failure while capturing is only logged at WARN with its message and goes no
                // further than this method.
                JavaAgent.logger.log(Level.WARN, "Error occurred while capturing spring exception. Exception: "+th.getMessage());
            }
            // Exception hooks return no tracker, so no timing is started for them.
            return null;
        } else {
            // The anonymous subclass fixes the component to APP_CODE for requests tracked through
            // DispatcherServlet.
            HttpPointcutProperties p = new HttpPointcutProperties(interceptedClzName, interceptedMethName) {
                @Override
                public Component getComponent() {
                    return Component.APP_CODE;
                }
            };
            return new HttpRequestTracker(p, thisObj, args);
        }
    }

}
