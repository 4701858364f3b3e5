package com.calvodex.apminsight.agent;

/**
 * State of the agent (or of one monitored context) as set by the collector and persisted as
 * agent.state in apminsight.info. toString gives the stored name and getValueOf reads it back.
 */
public enum AgentState {
    MANAGED,
    UNMANAGED,
    MARKED_FOR_DELETE,
    DELETED;

    /**
     * Looks a state up by the name toString wrote. Surrounding blanks and case are ignored.
     * @throws IllegalArgumentException for a null or unknown name, so callers can fall back to a
     * default by catching only that.
     */
    public static AgentState getValueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Agent state is missing");
        }
        String trimmed = name.trim();
        for (AgentState state : values()) {
            if (state.toString().equalsIgnoreCase(trimmed)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown agent state: " + name);
    }
}
