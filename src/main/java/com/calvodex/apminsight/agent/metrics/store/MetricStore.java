package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metrics of one dispatch interval, kept per type and keyed by context name, namespace and name
 * as the MetricName getters give them. The sequence processor creates and fills metrics, the
 * application threads look up transaction metrics for sampling without blocking, and the
 * dispatcher reads them. Each type holds at most its configured number of metrics.
 */
public class MetricStore {

    private final Map<MetricType, ConcurrentHashMap<String, Metric>> metrics = new EnumMap<>(MetricType.class);

    // Transaction metrics by namespace alone, for the sampling lookups.
    private final ConcurrentHashMap<String, Metric> apdexMetrics = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Metric> backgroundMetrics = new ConcurrentHashMap<>();

    private final long startTime = System.currentTimeMillis();

    public MetricStore() {
        for (MetricType type : MetricType.values()) {
            metrics.put(type, new ConcurrentHashMap<String, Metric>());
        }
    }

    public Metric getMetric(String contextName, String nameSpace, String name, MetricType metricType, boolean overrideLimit) {
        return getMetric(new MetricName(contextName, nameSpace, name), metricType, overrideLimit);
    }

    /**
     * Returns the stored metric, creating it when absent; never null. When the type's limit is
     * reached and overrideLimit is false, a new metric is returned without being stored, so its
     * data is not sent.
     */
    public Metric getMetric(MetricName metricName, MetricType metricType, boolean overrideLimit) {
        ConcurrentHashMap<String, Metric> typeMetrics = metrics.get(metricType);
        String key = metricName.getContextName() + '|' + metricName.getNameSpace() + '|' + metricName.getName();
        Metric metric = typeMetrics.get(key);
        if (metric != null) {
            return metric;
        }
        metric = new Metric(metricName, metricType, createMetricData(metricType));
        if (!overrideLimit && typeMetrics.size() >= getLimit(metricType)) {
            JavaAgent.logger.debug("Metric store limit reached for {} metrics. Metric {} is not stored.", metricType, metricName);
            return metric;
        }
        Metric existing = typeMetrics.putIfAbsent(key, metric);
        if (existing != null) {
            return existing;
        }
        if (metricType == MetricType.APDEX) {
            apdexMetrics.putIfAbsent(metricName.getNameSpace(), metric);
        } else if (metricType == MetricType.BACKGROUND) {
            backgroundMetrics.putIfAbsent(metricName.getNameSpace(), metric);
        }
        return metric;
    }

    public Metric findApdexMetric(String nameSpace) {
        return nameSpace == null ? null : apdexMetrics.get(nameSpace);
    }

    public Metric findBackgroundMetric(String nameSpace) {
        return nameSpace == null ? null : backgroundMetrics.get(nameSpace);
    }

    /**
     * When this store began collecting.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * All metrics currently stored, of every type.
     */
    public List<Metric> getAllMetrics() {
        List<Metric> all = new ArrayList<>();
        for (ConcurrentHashMap<String, Metric> typeMetrics : metrics.values()) {
            all.addAll(typeMetrics.values());
        }
        return all;
    }

    public boolean isEmpty() {
        for (ConcurrentHashMap<String, Metric> typeMetrics : metrics.values()) {
            if (!typeMetrics.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void cleanMetricStore() {
        for (ConcurrentHashMap<String, Metric> typeMetrics : metrics.values()) {
            typeMetrics.clear();
        }
        apdexMetrics.clear();
        backgroundMetrics.clear();
    }

    private static MetricData createMetricData(MetricType metricType) {
        switch (metricType) {
            case APDEX:
                return new ApdexMetric();
            case BACKGROUND:
                return new ComponentMetric();
            default:
                return new ResponseTimeMetric();
        }
    }

    private static int getLimit(MetricType metricType) {
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        switch (metricType) {
            case APDEX:
                return config.getMaxWebMetricStoreSize();
            case BACKGROUND:
                return config.getMaxBackgroundMetricStoreSize();
            default:
                return config.getMaxDBMetricStoreSize();
        }
    }
}
