/*
 * Feeds ApdexMetric four samples at the edges of a threshold T of 500 plus one erroneous sample,
 * then reads its map.
 */
package com.calvodex.apminsight.agent.metrics;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApdexMetricTest {

    @Test
    void samplesSplitAtTAndFourTWhileErrorsCountApart() {
        ApdexMetric metric = new ApdexMetric();
        // With T = 500: 500 is satisfied, 501 and 2000 (4T) are tolerating, 2001 is frustrated;
        // both bounds are inclusive.
        metric.recordData(500, 500f);
        metric.recordData(501, 500f);
        metric.recordData(2000, 500f);
        metric.recordData(2001, 500f);
        // The error only goes to error_count and error_time: count stays 4 and total_time is 500 +
        // 501 + 2000 + 2001 = 5002.
        metric.recordErroneousData(9000);
        Map<String, Object> data = metric.toMap();
        assertEquals(1, data.get("satisfied"));
        assertEquals(2, data.get("tolerating"));
        assertEquals(1, data.get("frustrated"));
        assertEquals(4, data.get("count"));
        assertEquals(5002L, data.get("total_time"));
        assertEquals(500, data.get("min_time"));
        assertEquals(2001, data.get("max_time"));
        assertEquals(1, data.get("error_count"));
        assertEquals(9000L, data.get("error_time"));
    }
}
