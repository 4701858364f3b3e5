package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.TransactionTraceProfile;

/**
 * Adds to a transaction's metric what the tracker walk does not: the sequence thread's CPU time
 * and allocated bytes (recorded only when enabled), and the SQL time and external call count
 * gathered in the trace profile.
 */
class SeqMiscellaneousMetricsGenerator {

    private SeqMiscellaneousMetricsGenerator() {
    }

    /**
     * metricData is a transaction's own metric (APDEX or BACKGROUND), so always a ComponentMetric.
     */
    static void produceMetrics(SequenceHeader sh, TransactionTraceProfile profile, MetricData metricData) {
        ((ComponentMetric) metricData).recordSequenceData(sh.getSeqCpuTimeInNanoSec(), sh.getSeqMemoryAllocInBytes(), profile.getSQLTime(), profile.getExternalCallCount());
    }
}
