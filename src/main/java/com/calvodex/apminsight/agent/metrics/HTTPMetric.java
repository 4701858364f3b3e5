package com.calvodex.apminsight.agent.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds what a web transaction reports about HTTP: the count of each error status code and the
 * request and response bytes. A byte count of -1 means unknown and is left out.
 */
public class HTTPMetric extends ComponentMetric {

    private final Map<String, Object> httpErrorCodes = new LinkedHashMap<>();
    private long bytesIn = -1;
    private long bytesOut = -1;

    public synchronized void recordHttpRespCode(int httpCode) {
        String code = String.valueOf(httpCode);
        Object codeCount = httpErrorCodes.get(code);
        httpErrorCodes.put(code, codeCount == null ? 1 : ((Integer) codeCount) + 1);
    }

    public synchronized void recordBytesInOut(long in, long out) {
        if (in > -1) {
            bytesIn = Math.max(bytesIn, 0) + in;
        }
        if (out > -1) {
            bytesOut = Math.max(bytesOut, 0) + out;
        }
    }

    @Override
    public synchronized Map<String, Object> toMap() {
        Map<String, Object> data = super.toMap();
        if (!httpErrorCodes.isEmpty()) {
            data.put("http_error_codes", new LinkedHashMap<>(httpErrorCodes));
        }
        if (bytesIn > -1) {
            data.put("hbytesin", bytesIn);
        }
        if (bytesOut > -1) {
            data.put("hbytes", bytesOut);
        }
        return data;
    }
}
