package com.calvodex.apminsight.agent.business.txn;

import com.calvodex.apminsight.agent.sequence.SequenceHeader;

/**
 * Decides whether a finished sequence is a business transaction, and whether business
 * transactions are grouped under their normal namespace. No configuration key defines business
 * transaction rules, so no sequence matches and grouping stays allowed.
 */
public class BusinessTransactionRuleEvaluator {

    public boolean evaluate(SequenceHeader sh) {
        return false;
    }

    public boolean isGroupingAllowed() {
        return true;
    }
}
