package com.calvodex.apminsight.agent.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Response times of one metric: count, total, min and max of the successful samples, and count
 * and total of the erroneous ones, which are kept apart from the normal data.
 */
public class ResponseTimeMetric extends MetricData {

    /**
     * The sampling counter. Application threads increment it when a sequence starts, to select
     * one sequence in samplingFactor.
     */
    public final AtomicLong actualCount = new AtomicLong();

    private String contextName;

    private int count = 0;
    private long totalTime = 0;
    private int minTime = 0;
    private int maxTime = 0;

    private int errorCount = 0;
    private long errorTotalTime = 0;

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    /**
     * One successful sample, in milliseconds.
     */
    public synchronized void recordData(int duration) {
        minTime = count == 0 ? duration : Math.min(minTime, duration);
        maxTime = count == 0 ? duration : Math.max(maxTime, duration);
        count++;
        totalTime += duration;
    }

    /**
     * One erroneous sample, in milliseconds.
     */
    public synchronized void recordErroneousData(int duration) {
        errorCount++;
        errorTotalTime += duration;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized int getErrorCount() {
        return errorCount;
    }

    @Override
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", count);
        data.put("total_time", totalTime);
        data.put("min_time", minTime);
        data.put("max_time", maxTime);
        data.put("error_count", errorCount);
        data.put("error_time", errorTotalTime);
        return data;
    }
}
