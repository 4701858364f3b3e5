/*
 * Starts request tracking for a reactor-netty HTTP server by intercepting
 * HttpTrafficHandler.channelRead(ChannelHandlerContext, Object). getTracker creates a
 * NettyServerTracker around the inbound message only when no transaction is active and the message
 * is a DefaultHttpRequest. In every other case it returns null.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.netty.NettyServerTracker;

public class NettyServerInterceptorDefinition extends TracingInterceptorDefinition {

    private Class<?> httpRequestClass;

    public NettyServerInterceptorDefinition() {
        super(
                NettyServerInterceptorDefinition.class.getName(),
                new ClassMatcher("reactor/netty/http/server/HttpTrafficHandler"),
                null,
                new MethodMatcher("channelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;)V")
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        // A read that arrives while a transaction is already active never starts another one.
        if (!SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            try {
                // The class name must match exactly, so other message types passed to channelRead,
                // and subclasses of DefaultHttpRequest, get no tracker.
                if (!args[1].getClass().getName().equals("io.netty.handler.codec.http.DefaultHttpRequest")) {
                    return null;
                }
                return new NettyServerTracker(new BasicPointcutProperties(className, methodName), args[1]);
            }
            catch (Throwable th) {
                JavaAgent.logger.warn("[NettyServer] Unable to get request object. Exception: "
                        + th.getLocalizedMessage() + " " + th.getClass().getSimpleName());
            }
        }
        return null;
    }
}
