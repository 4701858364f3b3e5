package com.calvodex.apminsight.agent.sequence;

/**
 * The agent service's handle on sequence processing. It is created while the agent itself is
 * still being constructed, so it must not reach for the agent instance.
 */
public class SequenceService {

    private static final SequenceService INSTANCE = new SequenceService();

    private SequenceService() {
    }

    public static SequenceService getInstance() {
        return INSTANCE;
    }
}
