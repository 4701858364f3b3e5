/*
 * Checks that the trace reasons rank in the order the sequence processor applies them, and that
 * TransactionTraceProfile.isHighProfile, called on the stored profile with a candidate as
 * argument, compares reason values first and durations only when the reasons are equal. The
 * profile helper builds a profile holding just a reason and a duration.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.metric.TraceReason;
import org.junit.jupiter.api.Test;

import static com.calvodex.apminsight.agent.metric.TraceReason.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransactionTraceProfileTest {

    @Test
    void aStrongerReasonOrALongerTraceOfTheSameReasonOutranksTheStoredTrace() {
        // The sequence processor picks the first of synthetic, error, distributed trace, delayed
        // SQL, external calls, duration; the values must rank in that order, above 0 (no trace).
        TraceReason[] precedence = {SYNTHETIC_MONITORING_TRACE, POINTCUT_EXPERIENCED_EXCEPTION, DISTRIBUTED_TRACE_PRESENT,
                SQL_EXECUTION_DELAYED, HIGH_EXT_COMPONENT_THROUGHPUT, SEQUENCE_HIGH_RESPONSETIME};
        // Each pair of neighbours must fall strictly, and the later value must stay above 0; for
        // example, i = 1 compares the synthetic value with the exception value.
        for (int i = 1; i < precedence.length; i++) {
            assertTrue(precedence[i - 1].getValue() > precedence[i].getValue() && precedence[i].getValue() > 0);
        }
        TransactionTraceProfile slow = profile(SEQUENCE_HIGH_RESPONSETIME, 3000);
        // Against a stored 3000 ms duration trace, a 10 ms exception trace still outranks it,
        // because only the reason values are compared here.
        assertTrue(slow.isHighProfile(profile(POINTCUT_EXPERIENCED_EXCEPTION, 10)));
        // Swapping the receiver and the argument shows that the order is one way: a duration trace
        // never displaces a stored exception trace.
        assertFalse(profile(POINTCUT_EXPERIENCED_EXCEPTION, 10).isHighProfile(slow));
        // With the same reason, a duration of 3001 beats the stored 3000, but an equal 3000 does
        // not, so a tie keeps the stored trace.
        assertTrue(slow.isHighProfile(profile(SEQUENCE_HIGH_RESPONSETIME, 3001)));
        assertFalse(slow.isHighProfile(profile(SEQUENCE_HIGH_RESPONSETIME, 3000)));
    }

    static TransactionTraceProfile profile(TraceReason reason, int duration) {
        TransactionTraceProfile profile = new TransactionTraceProfile();
        profile.setTraceReason(reason.getValue());
        profile.setDuration(duration);
        return profile;
    }
}
