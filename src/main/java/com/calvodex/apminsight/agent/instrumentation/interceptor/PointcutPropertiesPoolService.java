package com.calvodex.apminsight.agent.instrumentation.interceptor;

import com.calvodex.apminsight.agent.components.Component;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shares one pointcut properties instance per intercepted class and method, so the DB trackers
 * created on every statement call do not each build their own.
 */
public final class PointcutPropertiesPoolService {

    /** By class, then by method: a lookup builds no key. */
    private static final ConcurrentMap<String, ConcurrentMap<String, PointcutProperties>> DB_POOL = new ConcurrentHashMap<String, ConcurrentMap<String, PointcutProperties>>();

    private PointcutPropertiesPoolService() {
    }

    /**
     * The first call for a class and method fixes the component of the pooled instance; the
     * component is derived from the class name, so later calls ask for the same one.
     */
    public static PointcutProperties getOrCreateDBPointcutProperties(String clz, String method, final Component comp) {
        ConcurrentMap<String, PointcutProperties> byMethod = DB_POOL.get(clz);
        if (byMethod == null) {
            byMethod = new ConcurrentHashMap<String, PointcutProperties>();
            ConcurrentMap<String, PointcutProperties> existing = DB_POOL.putIfAbsent(clz, byMethod);
            if (existing != null) {
                byMethod = existing;
            }
        }
        PointcutProperties p = byMethod.get(method);
        if (p == null) {
            p = new BasicPointcutProperties(clz, method) {
                @Override
                public Component getComponent() {
                    return comp;
                }
            };
            PointcutProperties existing = byMethod.putIfAbsent(method, p);
            if (existing != null) {
                p = existing;
            }
        }
        return p;
    }
}
