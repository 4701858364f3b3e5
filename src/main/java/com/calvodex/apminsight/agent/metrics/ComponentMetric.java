/*
 * Gathers one transaction's per-component samples and per-sequence totals under the object's lock,
 * and toMap lays them over the response-time fields of the superclass, with HTTPMetric and
 * ApdexMetric adding their own on top. The three shorter recordComponentData overloads pass null
 * for the missing host, instance id or HTTP data and all end in the synchronized six-argument one.
 * Each distinct component, host and instance triple gets one ComponentData. The shared lock lets
 * the dispatcher call toMap while recording goes on.
 */
package com.calvodex.apminsight.agent.metrics;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the per-component breakdown of a transaction: for each component, remote host:port and
 * remote instance id, the count, self time (trackers pass their time without their children's)
 * and error count. The number of distinct entries is capped by the components-per-transaction
 * limit; beyond it, a sample is added to its component's entry without host and instance.
 */
public class ComponentMetric extends ResponseTimeMetric {

    /**
     * Keyed by component name, host and instance id joined with '|'. A null part becomes the text
     * "null", so a component X without host or instance has key "X|null|null". Insertion order is
     * kept, so the report lists entries in first-seen order.
     */
    private final Map<String, ComponentData> components = new LinkedHashMap<>();
    private boolean isBusinessTxn = false;

    /**
     * Totals across all sequences of the transaction. CPU time and allocation stay 0, and are left
     * out of toMap, unless some sequence reported a positive value.
     */
    private long cpuTimeNs = 0;
    private long memoryAllocBytes = 0;
    private long sqlTime = 0;
    private long externalCalls = 0;

    public void recordComponentData(Component component, int duration, boolean isErroneous) {
        recordComponentData(component, null, null, duration, isErroneous, null);
    }

    public void recordComponentData(Component component, String serverAddress, int duration, boolean isErroneous) {
        recordComponentData(component, serverAddress, null, duration, isErroneous, null);
    }

    public void recordComponentData(Component component, String serverAddress, String remoteInstanceId, int duration, boolean isErroneous) {
        recordComponentData(component, serverAddress, remoteInstanceId, duration, isErroneous, null);
    }

    /**
     * httpClientData may hold "hbytesin" and "hbytes" (summed) and "httpcode" (counted per code).
     */
    public synchronized void recordComponentData(Component component, String serverAddress, String remoteInstanceId, int duration, boolean isErroneous, Map<String, Object> httpClientData) {
        // String.valueOf turns a null component into the name "null" instead of throwing.
        String componentName = String.valueOf(component);
        String key = componentName + '|' + serverAddress + '|' + remoteInstanceId;
        ComponentData data = components.get(key);
        if (data == null) {
            // The limit counts existing entries, the host-less overflow entries included. With a
            // limit of 2, and entries A|h1|null and B|h2|null present, a sample of A at host h3
            // goes to A|null|null, which is created below if absent. Each component can therefore
            // still gain one host-less entry after the limit is reached.
            if (components.size() >= JavaAgent.getInstance().getAgentConfig().getComponentsPerTxnLimit()) {
                // Over the limit the sample still counts for its component.
                serverAddress = null;
                remoteInstanceId = null;
                key = componentName + '|' + null + '|' + null;
                data = components.get(key);
            }
            if (data == null) {
                data = new ComponentData(componentName, serverAddress, remoteInstanceId);
                components.put(key, data);
            }
        }
        data.record(duration, isErroneous, httpClientData);
    }

    /**
     * Adds one sequence's thread CPU time and allocated bytes (0 or less when not recorded), its
     * SQL time and its external call count to the transaction's totals.
     */
    public synchronized void recordSequenceData(long cpuTimeNs, long memoryAllocBytes, long sqlTime, int externalCalls) {
        if (cpuTimeNs > 0) {
            this.cpuTimeNs += cpuTimeNs;
        }
        if (memoryAllocBytes > 0) {
            this.memoryAllocBytes += memoryAllocBytes;
        }
        this.sqlTime += sqlTime;
        this.externalCalls += externalCalls;
    }

    public synchronized void markAsBusinessTxn(boolean isBusinessTxn) {
        this.isBusinessTxn = isBusinessTxn;
    }

    @Override
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> data = super.toMap();
        // The flag is written only when true, so a missing key means an ordinary transaction.
        if (isBusinessTxn) {
            data.put("business_txn", true);
        }
        if (cpuTimeNs > 0) {
            data.put("cpu_time_ns", cpuTimeNs);
        }
        if (memoryAllocBytes > 0) {
            data.put("memory_alloc_bytes", memoryAllocBytes);
        }
        // Unlike CPU and allocation, these two are always reported, even when 0.
        data.put("sql_time", sqlTime);
        data.put("external_calls", externalCalls);
        // Built fresh on each call, so the returned payload does not share ComponentData's fields
        // with later recording.
        List<Object> componentList = new ArrayList<>(components.size());
        for (ComponentData componentData : components.values()) {
            componentList.add(componentData.toMap());
        }
        data.put("components", componentList);
        return data;
    }

    /**
     * Has no lock of its own. It is only touched through recordComponentData and toMap, which hold
     * the enclosing metric's lock.
     */
    private static class ComponentData {
        private final String component;
        private final String host;
        private final String instanceId;
        private int count = 0;
        private long time = 0;
        private int errorCount = 0;
        /**
         * -1 means that no byte count has arrived. The first count replaces it and later ones add
         * to it: -1 then 500 gives max(-1,0)+500 = 500, then 200 more gives 700.
         */
        private long bytesIn = -1;
        private long bytesOut = -1;
        private Map<String, Object> httpCodes = null;

        ComponentData(String component, String host, String instanceId) {
            this.component = component;
            this.host = host;
            this.instanceId = instanceId;
        }

        void record(int duration, boolean isErroneous, Map<String, Object> httpClientData) {
            count++;
            time += duration;
            if (isErroneous) {
                errorCount++;
            }
            if (httpClientData == null) {
                return;
            }
            Object value = httpClientData.get("hbytesin");
            if (value instanceof Number) {
                bytesIn = Math.max(bytesIn, 0) + ((Number) value).longValue();
            }
            value = httpClientData.get("hbytes");
            if (value instanceof Number) {
                bytesOut = Math.max(bytesOut, 0) + ((Number) value).longValue();
            }
            value = httpClientData.get("httpcode");
            // Codes are keyed by toString, so Integer 404 and String "404" are counted together.
            // Counts are stored as Integer, which the cast below relies on.
            if (value != null) {
                if (httpCodes == null) {
                    httpCodes = new LinkedHashMap<>();
                }
                String code = value.toString();
                Object codeCount = httpCodes.get(code);
                httpCodes.put(code, codeCount == null ? 1 : ((Integer) codeCount) + 1);
            }
        }

        Map<String, Object> toMap() {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("component", component);
            if (host != null) {
                data.put("host", host);
            }
            if (instanceId != null) {
                data.put("instance_id", instanceId);
            }
            data.put("count", count);
            data.put("time", time);
            data.put("error_count", errorCount);
            // A reported total of 0 is still written, because only -1 means absent.
            if (bytesIn > -1) {
                data.put("hbytesin", bytesIn);
            }
            if (bytesOut > -1) {
                data.put("hbytes", bytesOut);
            }
            if (httpCodes != null) {
                // A copy is handed out, so recording after toMap cannot change a payload already
                // built.
                data.put("httpcode", new LinkedHashMap<>(httpCodes));
            }
            return data;
        }
    }
}
