package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.background.BackgroundSeqRootTracker;

/**
 * Tracks a method carrying @ApmTracker (or declared in a class carrying it) or @ApmRootTracker.
 * The transformer attaches it to the annotated methods directly, so it matches no class by
 * itself. @ApmRootTracker opens a background transaction named txnName when no transaction is
 * open on the thread; inside one it is a plain tracker, like @ApmTracker. A non-empty name()
 * replaces the tracker's signature.
 */
public class AnnotatedMethodInterceptorDefinition extends TracingInterceptorDefinition {

    private final String txnName;
    private final Component component;
    private final String displayName;

    /**
     * txnName is null for @ApmTracker.
     */
    public AnnotatedMethodInterceptorDefinition(String txnName, String component, String displayName) {
        super(AnnotatedMethodInterceptorDefinition.class.getName(), null, null, null);
        this.txnName = txnName;
        this.component = Component.get(component);
        this.displayName = displayName;
    }

    @Override
    public Tracker getTracker(String interceptedClz, String interceptedMethod, Object thisObj, Object[] args) {
        PointcutProperties p = new BasicPointcutProperties(interceptedClz, interceptedMethod) {
            @Override
            public Component getComponent() {
                return component;
            }

            @Override
            public String getSignature() {
                return displayName == null || displayName.isEmpty() ? super.getSignature() : displayName;
            }
        };
        if (txnName != null && !SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction()) {
            BackgroundSeqRootTracker root = new BackgroundSeqRootTracker(p, thisObj, args);
            root.setCustomSequenceName(txnName);
            return root;
        }
        return new DefaultTracker(p, thisObj, args);
    }
}
