package com.calvodex.apminsight.agent.metrics.data.transport;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.store.DataCacher;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceTrace;
import com.calvodex.apminsight.agent.sequence.SequenceTraceStore;
import com.calvodex.apminsight.agent.sequence.process.SequenceProcessor;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs every minute. It swaps out the metric store and takes out the stored traces, then sends
 * each monitored context its metrics as "data" and its traces as "trace". What could not be sent
 * because the collector was away, or because the context has no instance id yet, is handed to
 * the DataCacher when data caching is on, and dropped otherwise. run() never throws, since a
 * throwing run would stop the schedule.
 */
public class MetricDataDispatcher implements Runnable {

    private final JavaAgent agent;

    public MetricDataDispatcher(JavaAgent agent) {
        this.agent = agent;
    }

    @Override
    public void run() {
        try {
            dispatch();
        } catch (Throwable th) {
            JavaAgent.logger.warn("[MetricDataDispatcher] Error while dispatching metrics. Exception: " + th.getMessage(), th);
        }
    }

    private void dispatch() {
        MetricStore metricStore = MetricStoreController.swapMetricStore();
        try {
            List<SequenceTrace> traces = SequenceTraceStore.removeAllTraces();
            // The next interval keeps its own trace per namespace, so the profiles of the traces
            // taken out are forgotten. The holder exists only once the sequence processor runs.
            try {
                SequenceProcessor.clearTransactionTraceProfiles();
            } catch (NullPointerException e) {
                // no sequence processor has run yet
            }

            long endTime = System.currentTimeMillis();
            Map<ContextInfo, Map<String, Object>> dataByContext = new LinkedHashMap<>();
            for (Metric metric : metricStore.getAllMetrics()) {
                ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoOrDefault(metric.getMetricName().getContextName());
                Map<String, Object> data = dataByContext.get(contextInfo);
                if (data == null) {
                    data = new LinkedHashMap<>();
                    data.put("start_time", metricStore.getStartTime());
                    data.put("end_time", endTime);
                    data.put("transactions", new ArrayList<Object>());
                    data.put("db_metrics", new ArrayList<Object>());
                    dataByContext.put(contextInfo, data);
                }
                String listKey = metric.getMetricType() == MetricType.RESPONSETIME ? "db_metrics" : "transactions";
                ((List<Object>) data.get(listKey)).add(toMap(metric));
            }

            Map<ContextInfo, List<Object>> tracesByContext = new LinkedHashMap<>();
            for (SequenceTrace trace : traces) {
                ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoOrDefault(trace.getContextName());
                List<Object> contextTraces = tracesByContext.get(contextInfo);
                if (contextTraces == null) {
                    contextTraces = new ArrayList<>();
                    tracesByContext.put(contextInfo, contextTraces);
                }
                contextTraces.add(trace.toMap());
            }

            for (Map.Entry<ContextInfo, Map<String, Object>> entry : dataByContext.entrySet()) {
                send(entry.getKey(), "data", entry.getValue());
            }
            for (Map.Entry<ContextInfo, List<Object>> entry : tracesByContext.entrySet()) {
                send(entry.getKey(), "trace", entry.getValue());
            }
        } finally {
            MetricStoreController.releaseMetricStore(metricStore);
        }
    }

    private static Map<String, Object> toMap(Metric metric) {
        Map<String, Object> metricMap = new LinkedHashMap<>();
        metricMap.put("namespace", metric.getMetricName().getNameSpace());
        metricMap.put("name", metric.getMetricName().getName());
        metricMap.put("type", metric.getMetricType().getDisplayName());
        metricMap.putAll(metric.getMetricData().toMap());
        return metricMap;
    }

    /**
     * A failure is logged and never thrown, so one context cannot stop the others.
     */
    private void send(ContextInfo contextInfo, String operation, Object payload) {
        if (!contextInfo.isActive()) {
            JavaAgent.logger.debug("[MetricDataDispatcher] Context '{}' is not monitored. Its {} is dropped.", contextInfo.getContextName(), operation);
            return;
        }
        boolean isCachingEnabled = agent.getAgentConfig().isDataCachingEnabled();
        if (StringUtils.isEmptyString(contextInfo.getInstanceID())) {
            if (isCachingEnabled) {
                DataCacher.getInstance().cacheData(contextInfo, operation, JSONValue.toJSONString(payload));
            } else {
                JavaAgent.logger.debug("[MetricDataDispatcher] Context '{}' has no instance id yet. Its {} is dropped.", contextInfo.getContextName(), operation);
            }
            return;
        }
        try {
            agent.getAgentService().sendDataToServer(contextInfo, operation, payload);
        } catch (Throwable th) {
            if (isCachingEnabled && DataCacher.isCollectorUnreachable(th)) {
                DataCacher.getInstance().cacheData(contextInfo, operation, JSONValue.toJSONString(payload));
                JavaAgent.logger.info("[MetricDataDispatcher] Collector not reachable. The " + operation + " of context '" + contextInfo.getContextName() + "' is cached. Exception: " + th.getMessage());
                return;
            }
            JavaAgent.logger.warn("[MetricDataDispatcher] Unable to send " + operation + " for context '" + contextInfo.getContextName() + "'. Exception: " + th.getMessage());
        }
    }
}
