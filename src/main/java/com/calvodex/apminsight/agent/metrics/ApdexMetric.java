package com.calvodex.apminsight.agent.metrics;

import java.util.Map;

/**
 * The metric of a web transaction. Besides the response time, each successful sample is rated
 * against the apdex threshold T: satisfied up to T, tolerating up to 4T, frustrated beyond.
 * Erroneous samples (errors and status codes of 400 and above) are recorded through
 * recordErroneousData and count toward none of the three.
 */
public class ApdexMetric extends HTTPMetric {

    private int satisfied = 0;
    private int tolerating = 0;
    private int frustrated = 0;
    private float apdexThreshold = 0;

    /**
     * @param apdexThreshold T in milliseconds
     */
    public synchronized void recordData(int duration, float apdexThreshold) {
        recordData(duration);
        this.apdexThreshold = apdexThreshold;
        if (duration <= apdexThreshold) {
            satisfied++;
        } else if (duration <= 4 * apdexThreshold) {
            tolerating++;
        } else {
            frustrated++;
        }
    }

    @Override
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> data = super.toMap();
        data.put("apdex_threshold", apdexThreshold);
        data.put("satisfied", satisfied);
        data.put("tolerating", tolerating);
        data.put("frustrated", frustrated);
        return data;
    }
}
