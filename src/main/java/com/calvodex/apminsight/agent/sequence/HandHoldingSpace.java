package com.calvodex.apminsight.agent.sequence;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Per-thread objects handed from one interception to a later one on the same thread, keyed by the
 * identity of an intercepted object. It lives as long as the thread's sequence space.
 */
public class HandHoldingSpace {

    public static final ThreadLocal<HandHoldingSpace> SPACE = new ThreadLocal<HandHoldingSpace>() {
        @Override
        protected HandHoldingSpace initialValue() {
            return new HandHoldingSpace();
        }
    };

    private Map<Object, Object> objects;

    private HandHoldingSpace() {
    }

    /**
     * The object kept for key, or null when none was kept.
     */
    public Object getObjectWithID(Object key) {
        return objects == null ? null : objects.get(key);
    }

    /**
     * Forgets everything and detaches this space from the thread.
     */
    public void close() {
        objects = null;
        SPACE.remove();
    }
}
